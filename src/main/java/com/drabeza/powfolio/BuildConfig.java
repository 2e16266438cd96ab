package com.drabeza.powfolio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.graphite.graphitecomics";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.512";
  public static final int VERSION_CODE = 145;
}
