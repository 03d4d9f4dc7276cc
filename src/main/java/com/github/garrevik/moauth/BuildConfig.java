package com.github.garrevik.moauth;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.github.garrevik.moauth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from the variant
  public static final String LIBRARY_PACKAGE_NAME = "com.github.garrevik.moauth";
}
