package com.welmerio.ga;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welmerio.ga";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "2.32.20";
  public static final String GA_VOICE_SIG_KEY = "YOUR_GA_VOICE_SIG_KEY";
  public static final String CHANNEL = "beta";
}
