// Stand-in for the Facebook SDK's AccessToken (the SDK's services are not reachable here): a sign-in token made on the device.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    /**
     * Answers on the main thread with the current token, which is kept as long as it is signed in,
     * or fails when there is none.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken current = currentAccessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (current == null || current.isExpired()) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                } else {
                    callback.OnTokenRefreshed(current);
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " expires:" + expires + "}";
    }
}
