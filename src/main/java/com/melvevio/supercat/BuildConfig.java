package com.melvevio.supercat;

/**
 * Konštanty buildu.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.wildhop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "2.9.2";

  // Facebook SDK zapnuté.
  public static final boolean FB_ENABLED = true;

  // OAuth 2.0 Web client ID pre Google Sign-In.
  public static final String GOOGLE_WEB_CLIENT_ID =
      "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
}
