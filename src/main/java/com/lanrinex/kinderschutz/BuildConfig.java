package com.lanrinex.kinderschutz;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.safenet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampleChildProtection";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.8.0";
  public static final boolean ADVANCED_LOGIN_FORM = false;
  public static final boolean HAS_MODULE_IP = false;
  public static final boolean STORE_LOGIN_PASSWORD = false;
  public static final boolean USE_PROXY = false;
  public static final String FLAVOR_app = "childProtection";
  public static final String FLAVOR_vendor = "sample";
}
