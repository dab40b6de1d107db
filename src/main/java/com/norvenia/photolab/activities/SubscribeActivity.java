package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

/**
 * Subscription gate in front of a deep-link target: the target opens only once the app is
 * unlocked; until then the screen offers the purchase.
 */
public class SubscribeActivity extends ToolbarActivity {
    private static final String EXTRA_TARGET = "target_intent";

    public static boolean isNeededFor(Activity activity) {
        return Utils.isNotUnlocked(activity);
    }

    public static void launchWith(Activity activity, Intent target) {
        Intent intent = new Intent(activity, SubscribeActivity.class);
        intent.putExtra(EXTRA_TARGET, target);
        activity.startActivity(intent);
    }

    @Override
    protected int getBaseContentLayoutRes() {
        return R.layout.subscribe;
    }

    @Override
    protected void setupToolbar() {
        setTitleRes(R.string.subscribe_title);
        setSubtitleText(null);
        setBackNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.subscribe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProVersion(SubscribeActivity.this, "subscribe", "button");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once unlocked (for example after the purchase), the target opens in place of this gate.
        if (!isNeededFor(this)) {
            Intent target = getIntent().getParcelableExtra(EXTRA_TARGET);
            if (target != null) {
                Utils.startIfResolvable(this, target);
            }
            finish();
        }
    }
}
