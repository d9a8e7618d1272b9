package com.obnedor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.obnedor.app.tv.dev";

  public static final String BUILD_TYPE = "tvDev";

  public static final String VERSION_NAME = "0.1.0-tv-dev";

  public static final int VERSION_CODE = 1;

  public static final boolean FORCE_TV_MODE = true;
}
