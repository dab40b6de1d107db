/*
 * Shows a waiting screen while post-processing runs. When a context is available it uses a layout
 * with an ad frame, loads a native ad into it and, if loading fails, inflates a local stub whose
 * button calls the activity's launchProVersion; otherwise it uses a layout with a tinted
 * indeterminate progress bar. While attached to a PostprocessingActivity it installs a back-press
 * listener that cancels processing. The ad is released in onDestroyView.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.ads.AdScrollHolder;
import com.norvenia.photolab.ads.RectAdHolder;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class PostprocessingProgressFragment extends ToolbarFragment {
    public static final String TAG = Utils.getClassTag(PostprocessingProgressFragment.class);

    /**
     * Non-null only while an ad is being loaded or shown; cleared after a load failure and in
     * onDestroyView, which the load callback checks.
     */
    private NativeAd nativeAd;

    /**
     * Decided once in onCreateView and read again in onViewCreated, so the layout and the setup
     * branch always match.
     */
    private boolean nativeAdsEnabled;

    public static PostprocessingProgressFragment newInstance() {
        return new PostprocessingProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        nativeAdsEnabled = Utils.isContextAvailable(getContext());

        return inflater.inflate(nativeAdsEnabled ?
                R.layout.postprocessing_progress : R.layout.result_processing_progressbar,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        if(nativeAdsEnabled) {

            // The placement id is also sent with click analytics and given to the ad holder.
            final String placementId = context.getString(R.string.fb_ads_post_processing);

            try {
                nativeAd = new NativeAd(context, placementId);

                // The listener is set before loadAd so no load or error callback is missed.
                nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError error) {
                        Log.i(TAG, "Failed to load Facebook banner ad with error: "
                                + (error == null ? "null" : error.getErrorCode() + " " + error.getErrorMessage()));

                        // Show a local stub in place of the failed ad
                        try {
                            // The stub is inflated into the frame the ad would fill; inflate with
                            // a root attaches it and returns that root, so the following lookups
                            // search the frame.
                            ViewGroup container = (ViewGroup) view.findViewById(R.id.fb_asd_frame);
                            View stubView = LayoutInflater.from(context).inflate(R.layout.postprocessing_ad_stub, container);
                            ((ImageView) stubView.findViewById(android.R.id.icon)).setImageResource(AdScrollHolder.nextDrawableRes());
                            stubView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A click can arrive after the fragment is gone; in that case
                                    // nothing is logged or launched.
                                    if (Utils.isFragmentDestroyed(PostprocessingProgressFragment.this)) {
                                        return;
                                    }
                                    AnalyticsEvent.shareAdsClick(getActivity(), placementId);
                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof BaseActivity) {
                                        ((BaseActivity) activity).launchProVersion(activity, "banner_postprocessing_stub", "postprocessing_stub");
                                    }
                                }
                            });
                        } catch (Throwable ex) {
                            // Any failure while building the stub is printed and swallowed, so an
                            // ad error does not end the screen.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Log.i(TAG, "Facebook banner ad loaded");
                        // The field may have been cleared in onDestroyView before this callback
                        // arrives.
                        if (nativeAd != null) {
                            try {
                                new RectAdHolder(nativeAd, placementId)
                                        .attachTo(LayoutInflater.from(context), (ViewGroup) view.findViewById(R.id.fb_asd_frame), 0, null);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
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
                if (nativeAd != null) {
                    try {
                        nativeAd.destroy();
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    nativeAd = null;
                }
            }
        } else {
            // Without ads, only the progress bar's indeterminate drawable is tinted with the
            // processing colour.
            final Drawable indeterminateDrawable =
                    ((ProgressBar) view.findViewById(R.id.progressBar)).getIndeterminateDrawable();
            if(indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        registerBackPressListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerBackPressListener();
    }

    /**
     * Called from onAttach and again from onActivityCreated; each call passes a new listener to
     * setOnBackPressedListener.
     */
    private void registerBackPressListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof PostprocessingActivity) {
            final PostprocessingActivity postprocessingActivity = (PostprocessingActivity) activity;
            postprocessingActivity.setOnBackPressedListener(
                    new ToolbarActivity.OnBackPressedListener() {
                        @Override
                        public boolean consumeBackPress() {
                            if(Utils.isFragmentDestroyed(PostprocessingProgressFragment.this)) {
                                return false;
                            }

                            postprocessingActivity.cancelProcessing();
                            return true;
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the ad only while a context is available, and clears the field so a late
        // onAdLoaded does not attach a destroyed ad.
        if(nativeAd != null && Utils.isContextAvailable(getContext())) {
            try {
                nativeAd.unregisterView();
                nativeAd.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            nativeAd = null;
        }

        super.onDestroyView();
    }
}
