package com.jalvemex.recorder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvemex.recorder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "us";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.3.1";
  public static final String APK_REGION = "usa";
}
