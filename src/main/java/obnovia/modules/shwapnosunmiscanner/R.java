package obnovia.modules.shwapnosunmiscanner;

public final class R {
  private R() {}
}
