package com.fenvito.cycletrack;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvito.fietsplek.apeldoorn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fietsPlekApeldoorn";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.1";
  public static final String OWNER = "Apeldoorn";
}
