package com.torlatia.ctv.fire;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlatia.ctv.fire";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 240030;
  public static final String VERSION_NAME = "0.6.19";
  public static final String API_BASE_URL = "https://api.ctv-vendor.example";
  public static final String SOCKET_URL = "https://chat.ctv-vendor.example";
}
