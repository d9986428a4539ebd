package com.meltarix.portal.mobilemessenger.library;

public final class BuildConfig {
  public static final boolean FORCE_DEBUG_LOG = false;
  public static final int VERIFICATION_CODE_REQUEST_TIMEOUT_SECONDS = 60;
  public static final String LIB_BUILD_FLAVOUR = "aio";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meltarix.portal.mobilemessenger.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveWebde";
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = "1.2.33";
  public static final String FLAVOR_brand = "webde";
  public static final String FLAVOR_env = "live";
}
