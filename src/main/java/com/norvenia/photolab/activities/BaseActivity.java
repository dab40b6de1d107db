/*
 * Base activity that owns an optional BillingWrapper and the go-pro flow. launchProVersion opens
 * the installed pro app, starts an in-app purchase, or opens the store, in that order of
 * preference. The upgrading flag survives recreation, so a purchase in progress gets a new wrapper
 * after restore. The wrapper gets first claim on activity results and is released on destroy.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG = Utils.getClassTag(BaseActivity.class);

    @SuppressWarnings("WeakerAccess")
    public BillingWrapper billingWrapper = null;
    /**
     * Set when an in-app purchase is started. Saved as "mUpgrading" so that a recreated activity
     * rebuilds its wrapper.
     */
    private boolean upgrading;

    @Override
    @SuppressWarnings("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        // Utils.setIntentClassLoader takes the intent and the saved state and returns the bundle
        // passed to the framework.
        super.onCreate(Utils.setIntentClassLoader(this, getIntent(), savedInstanceState));

        // On a fresh start of MainActivity or PostprocessingActivity, a wrapper is made up front
        // when BillingWrapper.isAvailable returns false.
        if(!BillingWrapper.isAvailable(this)
                && billingWrapper == null
                && (this instanceof MainActivity || this instanceof PostprocessingActivity)
                && savedInstanceState == null) {
            billingWrapper = new BillingWrapper(this);
            billingWrapper.init(true, false);
        }

        if(savedInstanceState != null) {
            upgrading = savedInstanceState.getBoolean("mUpgrading");
            // Restored state with a purchase in progress needs a new wrapper, because the previous
            // instance's wrapper was released in onDestroy.
            if(upgrading) {
                billingWrapper = new BillingWrapper(this);
                billingWrapper.init(true, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mUpgrading", upgrading);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the wrapper consumes the result, the super call is skipped so the result is not
        // delivered twice.
        if (billingWrapper != null && billingWrapper.handleActivityResult(requestCode, resultCode, data)) {
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (billingWrapper != null) {
            try {
                // A NullPointerException thrown during release is printed and swallowed so that
                // super.onDestroy still runs.
                billingWrapper.release();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    public void openBannerDemo() {
        launchProVersion(this, "banner", "demo");
    }

    public void launchProVersion(Activity activity, String prefix, String postfix) {
        // The analytics label joins prefix and postfix with an underscore, for example "banner"
        // and "demo" give "banner_demo".
        AnalyticsEvent.goStore(prefix + "_" + postfix);
        try {
            PackageManager packageManager = activity.getPackageManager();
            Intent proIntent = packageManager.getLaunchIntentForPackage("com.norvenia.photolabpro");
            if (proIntent != null) {
                activity.startActivity(proIntent);
            } else if (Settings.isGoProInAppEnable(activity)) {
                upgrading = true;
                if (billingWrapper == null) {
                    billingWrapper = new BillingWrapper(this);
                    billingWrapper.init(false, true);
                } else {
                    billingWrapper.launchPurchase();
                }
            } else {
                Intent market = BuildConfig.MARKET.getMarketIntent(activity, "com.norvenia.photolabpro", prefix, postfix);
                activity.startActivity(market);
            }
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here, and it is shown as a localized error.
            ErrorLocalization.showError(activity, TAG, e);
        }
    }

    public void resetDataAndRecreate() {
        // Notifies observers of the database and the feed before recreating, so the rebuilt
        // screens read fresh data.
        DbHelper.notifyChanges(getContentResolver());
        FeedLoader.notifyFeedChanged(getContentResolver());
        recreate();
    }
}
