/*
 * Builds OkHttp clients with connect, read and write timeouts in milliseconds. A single value
 * covers both reads and writes, and the no-argument variants use 15000 ms to connect and 10000 ms
 * for reads and writes.
 */
package com.norvenia.photolab.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    public static final MediaType imageMediaType = MediaType.parse("image/*");

    public static OkHttpClient createClient() {
        return createBuilder().build();
    }

    public static OkHttpClient.Builder createBuilder() {
        return createBuilder(15000L, 10000L);
    }

    public static OkHttpClient createClient(long connectTimeout, long readTimeout) {
        return createBuilder(connectTimeout, readTimeout).build();
    }

    /**
     * The read timeout is also applied as the write timeout, so these two cannot be set to
     * different values here.
     */
    private static OkHttpClient.Builder createBuilder(long connectTimeout, long readTimeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS);
    }
}
