package com.raltedor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltedor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.raltedor";
  public static final int VERSION_CODE = 2140000008;
  public static final String VERSION_NAME = "1.0.0";
}
