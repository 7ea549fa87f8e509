package de.zenredor.btgps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.zenredor.btgps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "playStore";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.7.3";
  public static final boolean HAS_DONATE = true;
  public static final boolean HAS_FAB = true;
  public static final boolean HELP_NON_TOUCH = false;
  public static final boolean HAS_ADS = true;
}
