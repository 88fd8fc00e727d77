package com.melveto.digitallibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melveto.digitallibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "digitalLib";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "2.2.23";
  public static final String APP_INTENT_SCHEME = "bookcubedigitallibrary";
  public static final boolean HAS_RADAEE_PDF = true;
  public static final String DEVELOPER = "digitallibrary";
  public static final int VERSION_INT = 20217;
  public static final boolean SAMPLE_DOWNLOAD = true;
  public static final boolean ACTIVE_GCM = true;
  public static final boolean POSSIBLE_RE_LEND = true;
  public static final boolean SHOW_NOTICE = true;
}
