package obnovia.modules.shwapnosunmiprinter;

public final class R {
  private R() {}
}
