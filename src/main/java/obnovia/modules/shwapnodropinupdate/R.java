package obnovia.modules.shwapnodropinupdate;

public final class R {
  private R() {}
}
