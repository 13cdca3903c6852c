package com.torlatia.discovery;

public final class R {
  private R() {}
}
