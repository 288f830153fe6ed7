package obnovia.modules.shwapnobarcodescanner;

public final class R {
  private R() {}
}
