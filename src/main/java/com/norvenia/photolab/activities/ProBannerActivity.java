/*
 * Shows a ProBannerResultFragment for a result made with a locked template, fed from the intent's
 * session id, template, file and tracking info. Between onStart and onStop it listens on EventBus
 * for a sticky processing error carrying its own session id; that error is shown and the screen
 * closes. Analytics record the first display of the banner and a skip by back. A static helper
 * adjusts an app id for the Market.Samsung build.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ProBannerResultFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Market;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.GoogleAnalyticsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProBannerActivity extends BaseActivity {
    public static final String TAG = Utils.getClassTag(ProBannerActivity.class);
    private String templateTitle;
    TemplateModel templateModel;

    /**
     * Picks the portrait subclass like PostprocessingActivity.createIntent; onCreate reads the
     * extras back by the same literal keys.
     */
    public static Intent createIntent(Context context, double sessionId, TemplateModel template, ProcessingResultEvent.Kind kind, Uri file, String resultTrackingInfo) {
        Intent intent = new Intent(context, Utils.isPortraitLocked(context)
                ? ProBannerActivityPortrait.class : ProBannerActivity.class);
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, template);
        args.putParcelable(ProcessingResultEvent.Kind.EXTRA, kind);
        args.putParcelable("file_path", file);
        args.putString("result_tracking_info", resultTrackingInfo);
        intent.putExtras(args);
        return intent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        if (Utils.isActivityDestroyed(this)) return;
        // -1 is the default when the intent has no session id.
        if (event.getSessionId() != getIntent().getDoubleExtra("session_id", -1)) return;

        // Removed once handled, so the same error is not delivered again on a later start.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        ErrorLocalization.showError(getApplicationContext(), TAG, event.error);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SVDTRACE", "onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SVDTRACE", "onCreate");

        // The content view is built in code; giving the frame the content_frame id lets the
        // fragment lookup below find a fragment restored after recreation.
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content_frame);
        setContentView(content);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);

        Bundle args = getIntent().getExtras();
        templateModel = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        templateTitle = templateModel.title;

        // Only on first creation: the fragment is added and the banner counted as shown, so a
        // recreation neither adds a second fragment nor counts twice.
        if (fragment == null) {
            double sessionId = args.getDouble("session_id");
            Uri file = args.getParcelable("file_path");
            String resultTrackingInfo = args.getString("result_tracking_info");
            fragment = ProBannerResultFragment.newInstance(
                    sessionId, templateModel, file, resultTrackingInfo);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, TAG);
            ft.commitAllowingStateLoss();

            AnalyticsEvent.goProBannerShown(templateModel != null
                    ? templateModel.legacyId : null, "demo");
            // Throwable is caught so a failure in screen-view tracking cannot stop the banner from
            // opening.
            try {
                Tracker tracker = GoogleAnalyticsHelper.getTracker(this, R.xml.analytics_tracker);
                tracker.setScreenName("ProBanner demo");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart means a sticky error posted while the activity was stopped is
        // delivered on the next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsEvent.goProBannerSkip(templateModel != null
                ? templateModel.legacyId : null, "demo");
    }

    /**
     * For other market builds, the id is returned unchanged. For Market.Samsung, if no activity
     * can handle the store product-details uri, every '2' in the id is replaced with '3'; for
     * example, "a2b2" becomes "a3b3". A failure in the check leaves the id as it was.
     */
    public static String adjustSamsungAppId(Context context, String appid) {
        if (BuildConfig.MARKET == Market.Samsung) {
            try {
                Uri uri = Uri.parse("samsungapps://ProductDetail/com.norvenia.photolabpro");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                if (!Utils.hasActivityFor(context, i)) {
                    appid = appid.replace('2', '3');
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return appid;
    }
}
