package com.quaretia.Tarot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quaretia.Tarot";
  public static final String BUILD_TYPE = "releasegoogleplay";
  public static final String FLAVOR = "Tarot";
  public static final int VERSION_CODE = 701027;
  public static final String VERSION_NAME = "2.0";
}
