package com.melletix.k9;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.web.mobile.android.mail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "webde";
  public static final int VERSION_CODE = 402016;
  public static final String VERSION_NAME = "5.5.5";

  public static final  String TEST_PROTOCOL = "REST";
      public static final String MESSENGER_VERSION = "1.2.33-SNAPSHOT";
}
