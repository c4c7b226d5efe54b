package com.pridator.period;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridator.period";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "V1.8.74";
  public static final int VERSION_CODE = 74;
}
