package com.norvenia.photolab;

import com.norvenia.photolab.utils.Market;

/** Build settings of the photolab part, written as plain source (no Gradle build makes it here). */
public final class BuildConfig {
    public static final Market MARKET = Market.Play;

    /**
     * The URL as the code names it or, when the system property norvenia.server gives the base of
     * the local stand-in server (e.g. http://127.0.0.1:8080), the same host and path under that base;
     * a URL that already starts with the base stays as it is.
     */
    public static String server(String url) {
        String base = System.getProperty("norvenia.server");
        return base == null || url.startsWith(base) ? url : base + "/" + url.substring(url.indexOf("://") + 3);
    }
}
