package obnovia.modules.shwapnonotificationservice;

public final class R {
  private R() {}
}
