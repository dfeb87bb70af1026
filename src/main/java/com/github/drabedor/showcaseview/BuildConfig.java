package com.github.drabedor.showcaseview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.github.drabedor.showcaseview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.github.drabedor.showcaseview";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
}
