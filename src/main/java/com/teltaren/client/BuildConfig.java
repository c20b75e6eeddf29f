package com.teltaren.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltaren.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 939;
  public static final String VERSION_NAME = "3.21.9";
}
