package ru.dorvevio.mobilsa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dorvevio.mobilsa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3100178;
  public static final String VERSION_NAME = "11.2.8";
}
