package com.bravimex.webapp.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravimex.games.bt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_app = "balloontunes";
  public static final String FLAVOR_market = "gplay";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.5.3";
  public static final String FLAVOR = "balloontunesGplay";
}
