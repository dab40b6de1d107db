/*
 * Signs the user in through Facebook and then with the app's own API. The button calls logIn,
 * which refreshes a still-valid Facebook token or starts a login with READ_PERMISSIONS. Results
 * from the login screen return through onActivityResult to the callback manager from
 * registerLoginCallback. A token from either path goes to authenticate, which exchanges it with
 * ApiHelper.auth. On success it reads profile fields for analytics, then stores the user token and
 * finishes the activity with RESULT_OK. Failures show an error with a retry action that repeats
 * the failed step.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.ApiHelper;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionLoginFragment extends ToolbarFragment {
    public static final String TAG = Utils.getClassTag(CompositionLoginFragment.class);
    /**
     * Passed to every login request, whether first attempt or after a failed refresh.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday");

    /**
     * Stays null when a user token already existed at registration, and onActivityResult then
     * forwards nothing.
     */
    private CallbackManager callbackManager;
    private View containerView;
    private boolean isShare;

    /**
     * The id travels under Intent.EXTRA_UID and is returned unchanged in the result intent,
     * together with is_share.
     */
    public static CompositionLoginFragment newInstance(boolean isShare, long id) {

        CompositionLoginFragment fragment = new CompositionLoginFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_share", isShare);
        args.putLong(Intent.EXTRA_UID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isShare = getArguments().getBoolean("is_share");

        // The analytics event fires only on first creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            AnalyticsEvent.compositionLoginShown(!isShare);
        }

        containerView = view.findViewById(R.id.containerLogin);
        View fbButton = view.findViewById(R.id.btnLoginWithFb);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });

        ((TextView) view.findViewById(R.id.login_text_footer)).setText(getArguments().getBoolean("is_share")
                ? R.string.mixes_login_text_footer_share : R.string.mixes_login_text_footer_like);

        registerLoginCallback();
    }

    private void logIn() {
        if (Utils.isFragmentDestroyed(this)) {
            return;
        }

        // A token that is missing, expired or has no token string needs a full login. Otherwise a
        // refresh is tried, and a failed refresh falls back to the login screen.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null
                || accessToken.isExpired()
                || accessToken.getToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, READ_PERMISSIONS);
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    onFacebookToken(accessToken);
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    LoginManager.getInstance().logInWithReadPermissions(CompositionLoginFragment.this, READ_PERMISSIONS);
                }
            });
        }
    }

    public void registerLoginCallback() {
        // Registration is skipped when already signed in, and it happens at most once per fragment
        // instance because of the null check below.
        if (UserToken.hasToken()) {
            return;
        }

        if (callbackManager != null) {
            return;
        }
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("LoginTest", "onSuccess: " + loginResult);
                onFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d("LoginTest", "onCancel");
                AnalyticsEvent.compositionLoginSkip(!isShare, null, AnalyticsEvent.LoginScreenOwner.Facebook);
            }

            @Override
            public void onError(FacebookException error) {
                // The retry action restarts logIn from the beginning rather than repeating the
                // failed request.
                ErrorHandler.showError(getActivity(), error, containerView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logIn();
                    }
                }, false);
            }
        });
    }

    /**
     * Notifying myFeedUri lets observers of that URI reload. Copying the arguments into the result
     * gives the caller back is_share and the id.
     */
    private void finishWithResult() {
        if (Utils.isFragmentDestroyed(CompositionLoginFragment.this)) {
            return;
        }
        final Activity activity = getActivity();

        activity.getContentResolver().notifyChange(Constants.myFeedUri, null);
        Intent intent = new Intent();
        intent.putExtras(getArguments());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void onFacebookToken(final AccessToken accessToken) {
        authenticate("facebook", accessToken);
    }

    private void authenticate(final String provider, final AccessToken accessToken) {
        if (Utils.isFragmentDestroyed(CompositionLoginFragment.this)) {
            return;
        }

        final Context context = getContext();

        // The context is captured before the call, so the response handler still has it after the
        // request completes.
        ApiHelper.auth(context, provider, accessToken.getToken())
                .enqueue(new Callback<NeuroAPI.AuthResult>() {
                    @Override
                    public void onResponse(Call<NeuroAPI.AuthResult> call, Response<NeuroAPI.AuthResult> response) {
                        // handleResponse decides whether the body can be used; when it returns
                        // false, no token is stored and the activity stays open.
                        if (!ErrorHandler.handleResponse(context, response)) {
                            return;
                        }

                        final NeuroAPI.AuthResult result = response.body();
                        try {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    accessToken,
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            String email = null, id = null, name = null, gender = null, birthDay = null;
                                            try {
                                                // Any failure while reading the profile leaves
                                                // birthDay null but keeps the fields already read.
                                                // The finally block stores the token and finishes
                                                // even if the analytics call throws.
                                                try {

                                                    JSONObject json = response.getJSONObject();

                                                    email = json.optString("email");
                                                    id = json.optString("id");
                                                    name = json.optString("name");
                                                    gender = json.optString("gender");
                                                    birthDay = json.optString("birthday");

                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                    birthDay = null;
                                                }

                                                AnalyticsEvent.compositionLoginDone(!isShare, email, id, name, gender, birthDay);
                                            } finally {
                                                UserToken.setToken(result);
                                                finishWithResult();
                                            }
                                        }
                                    });

                            Bundle parameters = new Bundle();
                            // Requests the same fields the callback reads from the JSON.
                            parameters.putString("fields", "email,id,name,gender,birthday");
                            request.setParameters(parameters);
                            request.executeAsync();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            UserToken.setToken(result);
                            finishWithResult();
                        }
                    }

                    @Override
                    public void onFailure(Call<NeuroAPI.AuthResult> call, Throwable throwable) {
                        ErrorHandler.showError(getActivity(), throwable, containerView, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry repeats only the API exchange with the same Facebook
                                // token, skipping the Facebook login.
                                authenticate(provider, accessToken);
                            }
                        }, false);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login results reach the callback manager only through this forwarding, and only when a
        // callback was registered.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
