package com.lanvavel.moonlight;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvavel.moonlight.aaron";
  public static final String BUILD_TYPE = "release";
  public static final boolean INTERNAL_BUILD = false;
  public static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "1.0.79";
  public static final int STORY_LINE = 5;
  public static final Date BUILD_TIME = new Date(1711103818515L);
  public static final String FLAVOR = "aaronProduction";
  public static final String FLAVOR_vampire = "aaron";
  public static final String FLAVOR_environment = "production";
}
