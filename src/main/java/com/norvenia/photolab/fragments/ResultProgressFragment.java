/*
 * Shows a waiting screen while a photo result is being prepared. The screen has an animated logo
 * and a description line that steps through three messages. For banner or interstitial ad types it
 * also requests a native rectangle ad into the ad container. It contains a voting flow: two
 * templates sit side by side on the current page of a ViewAnimator, and tapping one plays a tick
 * animation, records the vote, moves to the next page and binds a new pair from a queue that a
 * background loader refills from the database. notifyDeadline hands the time left before a
 * computed deadline to the hosting ResultActivity.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.norvenia.emoselfie.R;
import com.norvenia.emoselfie.controls.LogoDrawable;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.ads.RectAdHolder;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AppturboUnlockTools;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class ResultProgressFragment extends ToolbarFragment {
    public static final String TAG = Utils.getClassTag(ResultProgressFragment.class);

    private TemplateModel template;
    private AdType adType;
    /**
     * Uptime in ms at which the ad wait ends. It is set only when the ad layout is used and stays
     * 0 otherwise, so notifyDeadline then yields a negative delay.
     */
    private long deadlineMillis = 0;
    private TextView descriptionView;
    private View backgroundView;
    private ViewAnimator viewAnimator;
    /**
     * Votes completed so far; sent with every analytics event and saved with the instance state.
     */
    private int rateCounter;
    /**
     * The pair currently bound. Both are null between a vote and the next bind, which preparePair
     * reads as "no pair on screen".
     */
    private TemplateModel rateLeft;
    private TemplateModel rateRight;
    /**
     * Candidates not yet shown. RateListAsyncLoader fills it, and preparePair takes two at a time
     * from the front.
     */
    private ArrayList<TemplateModel> pendingRates = new ArrayList<>();
    /**
     * Templates already voted on, so later loads can skip them; duplicates are detected with
     * contains, which relies on TemplateModel equality.
     */
    private ArrayList<TemplateModel> shownRates = new ArrayList<>();

    private NativeAd nativeAd;
    private NativeExpressAdView expressAdView;

    /**
     * The index lives inside the runnable and is never reset. Trace from one onResume: at 3 s it
     * shows _1 and reposts, at 6 s _2, at 9 s _3 and stops because index 2 equals length-1. Later
     * resumes just show _3 again.
     */
    private final Runnable descriptionCycler = new Runnable() {

        int descriptionIndex = 0;
        final int[] descriptions = new int[]{
                R.string.progress_description_1,
                R.string.progress_description_2,
                R.string.progress_description_3,
        };

        @Override
        public void run() {
            // The runnable is posted on the view and can fire after the fragment is gone, so it
            // checks before touching the text view.
            if (Utils.isFragmentDestroyed(ResultProgressFragment.this)
                    || descriptionView == null)
                return;

            descriptionView.setText(descriptions[descriptionIndex]);
            if (descriptionIndex < descriptions.length - 1) {
                descriptionIndex++;
                descriptionView.postDelayed(this, 3000);
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            if (Utils.isFragmentDestroyed(ResultProgressFragment.this))
                return;

            Object tag = v.getTag();
            // Rejects a card whose tag was already cleared by an earlier vote, any tap while the
            // animator is disabled mid-animation, and any tap within 1.5 s of the last accepted
            // one.
            if (!(tag instanceof TemplateModel) || !viewAnimator.isEnabled()
                    || (SystemClock.uptimeMillis() - lastClickTime < 1500))
                return;

            lastClickTime = SystemClock.uptimeMillis();

            // Disabling the animator and clearing the tag block a second vote until bindCard
            // re-enables voting for the next pair.
            viewAnimator.setEnabled(false);
            v.setTag(null);

            final TemplateModel model = (TemplateModel) tag;

            // icon2 is the tick overlay that bindCard hides when a card is bound.
            final View bestTick = v.findViewById(android.R.id.icon2);
            bestTick.setAlpha(0f);
            final ViewPropertyAnimator animator = bestTick.animate();
            // The tilt-in rotation is applied only on Lollipop and later; older versions just fade
            // the tick in.
            if (Utils.hasLollipop()) {
                bestTick.setRotation(-30f);
                animator.rotation(0f);
            }
            bestTick.setVisibility(View.VISIBLE);

            // Both end and cancel lead to onRateSelected, so the vote counts even if the animation
            // is cut short; onRateSelected ignores a second call once the pair is cleared.
            animator.alpha(1f)
                    .setDuration(1000)
                    .setInterpolator(new AnticipateOvershootInterpolator(4f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onAnimationDone();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onAnimationDone();
                        }

                        private void onAnimationDone() {
                            onRateSelected(model);
                        }
                    }).start();
        }
    };

    /**
     * Template and ad type travel in the arguments bundle, so they are read back after the
     * fragment is recreated.
     */
    public static ResultProgressFragment newInstance(TemplateModel template, AdType adType) {
        ResultProgressFragment fragment = new ResultProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, template);
        args.putParcelable(AdType.EXTRA, adType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The ad type must be read before usesAdLayout picks which layout to inflate.
        adType = args.getParcelable(AdType.EXTRA);
        return inflater.inflate(usesAdLayout() ? R.layout.emo_result_processing
                : R.layout.result_processing_progressbar, container, false);
    }

    /**
     * True only for BANNER or INTERSTITIAL with a usable context. It decides both the layout and
     * whether a native ad is requested, so the two always agree.
     */
    private boolean usesAdLayout() {
        return Utils.isContextAvailable(getContext()) &&
                (this.adType == AdType.BANNER || this.adType == AdType.INTERSTITIAL);
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {

        final Context context = getContext();
        final Bundle args = getArguments();
        this.template = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        descriptionView = (TextView) v.findViewById(android.R.id.text1);
        descriptionView.setText(R.string.progress_description_0);

        final ImageView logoView = (ImageView) v.findViewById(android.R.id.icon);
        final LogoDrawable drawable = new LogoDrawable();
        logoView.setImageDrawable(drawable);
        drawable.start();

        if (usesAdLayout()) {
            this.backgroundView = v.findViewById(R.id.background_view);

            try {
                // If the activity's intent carries start_time = 50,000, the deadline is 60,000.
                // With no extra, getLongExtra returns the current uptime, so the deadline is ten
                // seconds from now.
                this.deadlineMillis = (getActivity().getIntent() != null
                        ? getActivity().getIntent().getLongExtra("start_time", SystemClock.uptimeMillis())
                        : SystemClock.uptimeMillis())
                        + 10000L;

                // Interstitial flows load from a separate placement id.
                final String placementId = getString(this.adType == AdType.INTERSTITIAL
                        ? R.string.facebook_rect_native_after_interstitial_id
                        : R.string.facebook_rect_native_id);
                this.nativeAd = new NativeAd(context, placementId);
                this.nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError e) {
                        Log.i(TAG, "Failed to load Facebook banner ad with error: " +
                                (e == null ? "null" : (e.getErrorCode() + " " + e.getErrorMessage())));
                        showFallbackAd(v, savedInstanceState);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Log.i(TAG, "Facebook banner ad loaded");
                        // onDestroyView may null nativeAd before this callback arrives, so nothing
                        // is attached to a discarded view.
                        if (nativeAd != null) {
                            try {
                                // Errors while building or attaching the ad view are caught and
                                // printed so they cannot take down the progress screen.
                                final RectAdHolder holder = new RectAdHolder(nativeAd, placementId);
                                holder.attachTo(LayoutInflater.from(context),
                                        (ViewGroup) v.findViewById(R.id.ad), 0, null);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        AnalyticsEvent.shareAdsClick(getActivity(), placementId);
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
                nativeAd.loadAd();
            } catch (Throwable e) {
                e.printStackTrace();
                if (this.nativeAd != null) {
                    try {
                        nativeAd.destroy();
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                    this.nativeAd = null;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onViewCreated, while template is still null, so updateToolbar
        // returns here. The call in onActivityCreated is the one that takes effect.
        updateToolbar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateToolbar();
    }

    /**
     * Turns off the host's own ads while this screen is shown. It needs both a ToolbarActivity
     * host and a template already read from the arguments.
     */
    private void updateToolbar() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof ToolbarActivity) || this.template == null)
            return;

        if (Utils.isContextAvailable(activity)) {
            ((ToolbarActivity) activity).setAdsShown(false);
        }

    }

    private void showFallbackAd(View v, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("rate_counter", rateCounter);
        // The pair is saved only when both halves exist, that is, when a pair is on screen.
        if (rateLeft != null && rateRight != null) {
            outState.putParcelable("rate_left", rateLeft);
            outState.putParcelable("rate_right", rateRight);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting here and removing in onPause keeps at most one pending post. It assumes
        // onViewCreated has already set descriptionView.
        this.descriptionView.postDelayed(descriptionCycler, 3000);

        if (Utils.isContextAvailable(getContext()) && this.expressAdView != null) {
            try {
                expressAdView.resume();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        descriptionView.removeCallbacks(descriptionCycler);

        if (Utils.isContextAvailable(getContext()) && this.expressAdView != null) {
            try {
                expressAdView.pause();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Ads are released only while a context is available. Nulling the fields lets late load
        // callbacks see that the ad is gone.
        if (Utils.isContextAvailable(getContext())) {
            if (nativeAd != null) {
                try {
                    nativeAd.unregisterView();
                    nativeAd.destroy();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                nativeAd = null;
            }

            if (expressAdView != null) {
                try {
                    expressAdView.destroy();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                expressAdView = null;
            }
        }

        super.onDestroyView();
    }

    public void notifyDeadline() {
        if (!Utils.isContextAvailable(getContext()))
            return;

        long now = SystemClock.uptimeMillis();
        // Delay is deadline minus now. For example, a deadline of 60,000 at uptime 54,000 gives
        // 6,000 ms; once the deadline has passed the value is negative and is passed on unchanged.
        notifyResultActivityDelay(deadlineMillis - now);
    }

    public void setProgressTitle(String title) {
        // The ellipsis character in the progress_unknown string is replaced by the title. This
        // must be called after onViewCreated because descriptionView is used directly.
        descriptionView.setText(getString(R.string.progress_unknown).replace("…", title));
    }

    private void notifyResultActivityDelay(long delay) {
        final FragmentActivity activity = getActivity();
        // Scheduling happens only for a ResultActivity host when neither the purchase check nor
        // the AppturboUnlockTools check is true; otherwise the call does nothing.
        if ((activity instanceof ResultActivity)
                && !BillingWrapper.isPurchased(getContext())
                && !AppturboUnlockTools.isAppturboInstall(activity)) {
            ((ResultActivity) activity).scheduleDelayedUpdate(delay);
        }
    }

    /**
     * Whenever fewer than four candidates are queued, another load is queued on the serial
     * executor, so loads run one after another. A new pair is bound only when none is shown and at
     * least two are queued; otherwise addRates calls back in later. Trace: with 4 queued, no load
     * starts and two are taken, leaving 2. After the next vote, 2 is below four, so a load starts
     * and the last two are bound.
     */
    private void preparePair() {
        if (pendingRates.size() < 4) {
            new RateListAsyncLoader()
                    .executeOnExecutor(Utils.serialExecutor);
        }

        if (rateLeft == null || rateRight == null) {
            if (pendingRates.size() >= 2) {
                rateLeft = pendingRates.remove(0);
                rateRight = pendingRates.remove(0);
                AnalyticsEvent.voteShown(rateLeft.legacyId, rateRight.legacyId, rateCounter);
                bindPair(rateLeft, rateRight);
            }
        }
    }

    private void bindPair(TemplateModel left, TemplateModel right) {
        // The two cards are the first two children of the animator's current page; after showNext
        // that is the new page.
        ViewGroup card = (ViewGroup) viewAnimator.getCurrentView();
        bindCard(card.getChildAt(0), left);
        bindCard(card.getChildAt(1), right);
    }

    private void bindCard(View v, TemplateModel model) {
        final TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setTypeface(AssetTypefaceManager.getRobotoRegular(getContext()));
        title.setText(LocalizedString.getLocalized(getContext(), model.title));

        // Hides any tick left on this page from an earlier vote.
        v.findViewById(android.R.id.icon2).setVisibility(View.GONE);

        Uri uri = Utils.parseUri(model.thumbnailUrl);
        ImageView imageView = (ImageView) v.findViewById(android.R.id.primary);
        // Clearing cancels any pending load into this reused ImageView, so an older thumbnail
        // cannot land on the new card. RGB_565 uses half the memory per pixel of ARGB_8888.
        Glide.clear(imageView);
        Glide.with(this)
                .load(uri)
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(Utils.getDiskCacheStrategy())
                .into(imageView);

        // onClick reads this tag back as the chosen model.
        v.setTag(model);
        v.setOnClickListener(itemClickListener);

        viewAnimator.setEnabled(true);
    }

    private void onRateSelected(TemplateModel selected) {
        // The first animation callback clears the pair, so a repeated callback stops here instead
        // of counting the vote twice.
        if (Utils.isFragmentDestroyed(this) || rateLeft == null || rateRight == null) {
            return;
        }

        AnalyticsEvent.voteDone(selected.legacyId, rateLeft.legacyId, rateRight.legacyId, rateCounter);
        // Both templates go to shownRates so that later loads skip them.
        shownRates.add(rateLeft);
        shownRates.add(rateRight);
        rateLeft = rateRight = null;
        rateCounter++;

        // The page advances before preparePair, so bindPair fills the new page rather than the one
        // just voted on.
        viewAnimator.showNext();
        preparePair();
    }

    /**
     * Queries the database off the main thread; onPostExecute merges the results back on the main
     * thread.
     */
    private class RateListAsyncLoader extends AsyncTask<Void, Void, List<TemplateModel>> {

        protected void addRates(List<TemplateModel> rateTemplates) {
            // Results are dropped if the task was cancelled or the fragment destroyed. Only
            // templates neither shown nor queued are added.
            if (rateTemplates != null && !isCancelled()
                    && !Utils.isFragmentDestroyed(ResultProgressFragment.this)) {
                for (TemplateModel model : rateTemplates) {
                    if (!shownRates.contains(model) && !pendingRates.contains(model)) {
                        pendingRates.add(model);
                    }
                }
                // If most returned rows were duplicates, the queue can stay below four, and
                // preparePair then starts yet another load.
                preparePair();
            }
        }

        protected List<TemplateModel> queryTemplates(Void... params) {
            // This check runs on the background thread; the null it returns is ignored by
            // addRates.
            if (isCancelled() || Utils.isFragmentDestroyed(ResultProgressFragment.this))
                return null;

            final Context context = getContext();
            DbHelper db = new DbHelper(context);
            // Each load asks for four random free templates.
            return db.getRandomFreeTemplates(4);
        }

        @Override
        protected List<TemplateModel> doInBackground(Void... params) {
            return queryTemplates(params);
        }

        @Override
        protected void onPostExecute(List<TemplateModel> models) {
            addRates(models);
        }
    }
}
