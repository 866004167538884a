package com.brinoto.csp.ymxq;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brinoto.csp.ymxq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.6.0";
  public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
  public static final String HTTP_URL = "https://h5.service.example/";
}
