/*
 * Holds compile-time switches for in-app purchasing, local host use and debugging, the app
 * variation name and a license key.
 */
package com.syvevex.bbkextra.utils;

public class EmbedString {
    public static final boolean useInApp = false;    // use in-app-purchasing if true
    public static final boolean USE_LOCAL_HOST = false;
    public static final boolean DEBUG = false;
    public static final String APP_VARIATION = "bbk";
    public static String getGoogleKey() {
        return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    }
}
