/*
 * Hosts a CompositionLoginFragment set up with the share flag and user id from the launch intent.
 * createIntent picks the portrait subclass when Utils.isPortraitLocked is true. Every
 * handleBackPress call runs the base handling and then logs a login-skip analytics event that
 * records how the user left.
 */
package com.norvenia.neuro.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.norvenia.neuro.fragment.CompositionLoginFragment;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.R;

public class CompositionLoginActivity extends ToolbarActivity {
    public static final String TAG = Utils.getClassTag(CompositionLoginActivity.class);

    /**
     * These are copied from the intent in onCreate, and handleBackPress reads isShare afterwards.
     */
    private boolean isShare;
    private long userId;

    public static Intent createIntent(Context context, boolean isShare, long userId) {
        Class<?> cls = Utils.isPortraitLocked(context) ? CompositionLoginActivityPortrait.class : CompositionLoginActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra("is_share", isShare);
        intent.putExtra(Intent.EXTRA_UID, userId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isShare = getIntent().getBooleanExtra("is_share", false);
        // The user id is -1 when the intent carries no EXTRA_UID.
        userId = getIntent().getLongExtra(Intent.EXTRA_UID, -1);

        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup keeps a restored fragment instead of adding a duplicate after recreation.
        Fragment fragment = fm.findFragmentByTag(CompositionLoginFragment.TAG);
        if (fragment == null) {
            fragment = CompositionLoginFragment.newInstance(isShare, userId);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(com.norvenia.emoselfie.R.id.content_frame, fragment, CompositionLoginFragment.TAG).commit();
        }

        // Returning false leaves the back press unconsumed.
        super.setOnBackPressedListener(new ToolbarActivity.OnBackPressedListener() {
            @Override
            public boolean consumeBackPress() {
                return false;
            }
        });
    }

    @Override
    protected void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBackPressIntercepted()) {
                    handleBackPress(true);
                }
            }
        });
        setTitleRes(com.norvenia.emoselfie.R.string.mixes_log_in);
        setSubtitleText(null);
    }

    @Override
    public void handleBackPress(boolean alwaysCancel) {
        super.handleBackPress(alwaysCancel);
        AnalyticsEvent.compositionLoginSkip(!isShare, alwaysCancel ? AnalyticsEvent.MethodOfReturn.Up : AnalyticsEvent.MethodOfReturn.Back, AnalyticsEvent.LoginScreenOwner.PhotoLab);
    }
}
