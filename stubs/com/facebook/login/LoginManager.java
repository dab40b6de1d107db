// Stand-in for the Facebook SDK's LoginManager (the SDK's services are not reachable here): sign-in completes on the device with a random token, delivered to the registered callback.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);
    private static LoginManager instance;

    private final SecureRandom random = new SecureRandom();
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Signs in at once: a new token and user id are made on the device, become the current
     * token, and go to the registered callback on the main thread.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String userId = Long.toString(Math.abs(random.nextLong() % 1000000000000000L));
        String token = "EAA" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong())
                + Long.toHexString(random.nextLong());
        AccessToken accessToken = new AccessToken(token, userId, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(accessToken);
        final LoginResult result = new LoginResult(accessToken, new HashSet<String>(permissions));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
