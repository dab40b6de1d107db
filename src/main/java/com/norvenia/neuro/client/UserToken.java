/*
 * Holds the access token as an immutable snapshot, loaded lazily from SharedPreferences through
 * the FacebookSdk application context. setToken persists a changed token, swaps in a new snapshot
 * and drops RestClient's cached client. RestClient reads the token on every request and on 401
 * retries.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.FacebookSdk;

public class UserToken {
    final static String PREFS_NAME = "access_token";
    final static String TOKEN_KEY = "token";

    /**
     * volatile lets the double-checked getInstance and the swaps in setToken publish a fully built
     * snapshot.
     */
    private static volatile UserToken instance;

    private final String token;

    public static String getToken() {
        return getInstance().token;
    }

    public static boolean hasToken() {
        return getInstance().token != null;
    }

    /**
     * Does nothing when the token is unchanged; TextUtils.equals treats two nulls as equal. A null
     * result removes the stored key instead of writing a value.
     */
    public static void setToken(@Nullable NeuroAPI.AuthResult result) {
        Context context = com.facebook.FacebookSdk.getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        String currentToken = getToken();
        String token = result != null ? result.token : null;
        if (!TextUtils.equals(currentToken, token)) {
            if (result == null) {
                editor.remove(TOKEN_KEY);
            } else {
                editor.putString(TOKEN_KEY, token);
            }

            editor.apply();

            // Uses the same lock as getInstance, so the first lazy load and this swap cannot
            // interleave.
            synchronized (UserToken.class) {
                instance = new UserToken(token);
            }

            RestClient.tokenChanged();
        }
    }

    public static void clear() {
        setToken(null);
    }

    @NonNull
    static UserToken getInstance() {
        if (instance == null) {
            synchronized (UserToken.class) {
                if (instance == null) {
                    instance = new UserToken();
                }
            }
        }
        return instance;
    }

    private UserToken(@Nullable String token) {
        this.token = token;
    }

    /**
     * Reads the persisted token once on first use. It is null if nothing was ever stored.
     */
    private UserToken() {
        Context context = com.facebook.FacebookSdk.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.token = prefs.getString(TOKEN_KEY, null);
    }
}
