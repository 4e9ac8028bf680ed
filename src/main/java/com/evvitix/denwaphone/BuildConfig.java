package com.evvitix.denwaphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvitix.denwaphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "denwa";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.1124.62";
  public static final String flavor = "denwa";
}
