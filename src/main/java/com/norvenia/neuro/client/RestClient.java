/*
 * Builds and caches a single NeuroAPI instance on OkHttp. Every request gets a fixed User-Agent, a
 * JSON Accept header, the current access token and device analytics query parameters. An HTTP 401
 * challenge is retried once with a freshly read token. tokenChanged drops the cache whenever the
 * token or the server choice changes, so the next getClient call rebuilds with the new base URL.
 * The test-server flag lives in SharedPreferences.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.moczul.ok2curl.CurlInterceptor;
import com.moczul.ok2curl.logger.Loggable;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    @NonNull
    private static final String PROD_BASE_URL = "https://backend.example/api/v1/";
    @NonNull
    private static final String TEST_BASE_URL = "https://staging.backend.example/api/v1/";
    @NonNull
    private static final String USER_AGENT = "photolabAndroid-v97";
    public static final String PREF_NAME = "composition_client";
    public static final String KEY_USE_TEST_URL = "use_test_url";

    /**
     * Null means the next getClient call builds a new client. It is written under the
     * NeuroAPI.class lock and read without the lock on the fast path.
     */
    private static NeuroAPI sApiInterface;

    public static NeuroAPI getClient(@NonNull final Context context) {
        NeuroAPI api = sApiInterface;
        if (api == null) {
            synchronized (NeuroAPI.class) {
                // Another thread may have built the client while this one waited for the lock.
                if (sApiInterface != null) return sApiInterface;

                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                builder.authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) {
                        // responseCount counts this response plus its priors. The first 401 gives
                        // 1, so one retry is sent, and a 401 on that retry gives 2.
                        if (responseCount(response) >= 2) {
                            return null; // Already retried once, give up.
                        }
                        // The token is read again so that a token set since the original request
                        // is used. With no token, the request is resent as it was.
                        String token = UserToken.getToken();

                        Request.Builder builder = response.request().newBuilder();
                        if (token != null) {
                            builder.header("Access-Token", token);
                        }

                        return builder.build();
                    }
                });

                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        final Request originRequest = chain.request();
                        Request.Builder requestBuilder = originRequest.newBuilder()
                                .header("User-Agent", USER_AGENT)
                                .header("Accept", "application/json")
                                .method(originRequest.method(), originRequest.body());

                        String token = UserToken.getToken();
                        // A null or empty token sends no Access-Token header at all.
                        if (!Utils.isEmptyText(token)) {
                            requestBuilder.header("Access-Token", token);
                        }

                        HttpUrl.Builder urlBuilder = originRequest.url().newBuilder();
                        // addQueryParameter appends, so each device-info entry is added after any
                        // query the endpoint already has, such as offset_id.
                        for (Map.Entry<String, String> param : AnalyticsDeviceInfo.getInstance(context).toMap(context).entrySet()) {
                            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                        }
                        requestBuilder.url(urlBuilder.build());

                        return chain.proceed(requestBuilder.build());
                    }
                });

                builder.addInterceptor(new CurlInterceptor(new Loggable() {
                    @Override
                    public void log(String message) {
                        // Commands carry the access token, so they are only logged when verbose logging is enabled for the tag
                        if (Log.isLoggable("Ok2Curl", Log.VERBOSE)) {
                            Log.v("Ok2Curl", message);
                        }
                    }
                }));

                // Maps camelCase fields to snake_case, so createdAt reads created_at. Dates use a
                // year-month-day, space, 24-hour time pattern.
                Gson gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .setDateFormat("yyyy-MM-dd' 'HH:mm:ss")
                        .create();

                // The base URL is fixed when the client is built. Switching servers only takes
                // effect after tokenChanged clears this cache.
                sApiInterface = api = new Retrofit.Builder()
                        .baseUrl(com.norvenia.photolab.BuildConfig.server(isUseTestServer(context) ? TEST_BASE_URL : PROD_BASE_URL))
                        .client(builder.build())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                        .create(NeuroAPI.class);

            }
        }
        return api;
    }

    /**
     * Walks the priorResponse chain. A response with one earlier attempt returns 2.
     */
    private static int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * Later getClient calls rebuild the client. Callers already holding the old instance keep
     * using it.
     */
    public static void tokenChanged() {
        synchronized (NeuroAPI.class) {
            sApiInterface = null;
        }
    }

    public static boolean isUseTestServer(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(RestClient.PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(RestClient.KEY_USE_TEST_URL, false);
    }

    /**
     * Clears the stored token as well. The explicit tokenChanged call is still needed because
     * clear() only drops the cache when a token was actually stored.
     */
    public static void setUseTestServer(Context context, boolean useTestServer) {
        SharedPreferences preferences = context.getSharedPreferences(RestClient.PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_USE_TEST_URL, useTestServer).apply();
        UserToken.clear();
        RestClient.tokenChanged();
    }
}
