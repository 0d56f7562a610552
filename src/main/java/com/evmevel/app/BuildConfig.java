package com.evmevel.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evmevel.app.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String START_URL = "https://www.app-portal.example/mt/client-login.php";
  public static final String EVMEVEL_ROLE = "client";
  public static final boolean DEBUG = false;
}
