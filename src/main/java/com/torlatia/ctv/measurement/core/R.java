package com.torlatia.ctv.measurement.core;

public final class R {
  private R() {}
}
