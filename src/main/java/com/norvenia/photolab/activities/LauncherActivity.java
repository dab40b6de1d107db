/*
 * Stands between a deep link and its target the first time the app runs. launchWith stores the
 * target intent as an extra. onCreate clears the first-run flag and opens the tutorial. When the
 * tutorial returns, the target goes to SubscribeActivity while the app is locked, or else straight
 * to Utils.startIfResolvable; the gate then finishes.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.emoselfie.HelpActivity;
import com.norvenia.photolab.utils.Utils;

/**
 * Gate in front of a deep-link target: shows the tutorial once (the same first-run flag as Home),
 * then hands the target on through the subscription gate.
 */
public class LauncherActivity extends BaseActivity {
    private static final String EXTRA_TARGET = "target_intent";
    private static final int REQUEST_TUTORIAL = 1;

    public static boolean isEnabled() {
        return true;
    }

    /**
     * A flag that has never been written reads as true, so a fresh install needs the tutorial.
     */
    public static boolean isNeededFor(Activity activity) {
        return activity.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
                .getBoolean("app_first_run_show_tutorial", true);
    }

    public static void launchWith(Activity activity, Intent target) {
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.putExtra(EXTRA_TARGET, target);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity does not open the tutorial a second
        // time. The flag is cleared before the tutorial starts, so it stays cleared even if the
        // user leaves the tutorial early.
        if (savedInstanceState == null) {
            getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit()
                    .putBoolean("app_first_run_show_tutorial", false).apply();
            startActivityForResult(HelpActivity.createIntent(this, false), REQUEST_TUTORIAL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TUTORIAL) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // With no target extra, the gate just closes once the tutorial returns.
        Intent target = getIntent().getParcelableExtra(EXTRA_TARGET);
        if (target != null) {
            if (SubscribeActivity.isNeededFor(this)) {
                SubscribeActivity.launchWith(this, target);
            } else {
                Utils.startIfResolvable(this, target);
            }
        }
        finish();
    }
}
