/*
 * Shows a processed result image in a CollageView on the share screen and can lay an animated
 * watermark sticker over it. newInstance packs the image URI, an optional saved collage Bundle,
 * tracking info and a watermark flag into arguments, and onViewCreated uses them only on first
 * creation: it restores the collage state, or else loads the URI. Touches on the collage pass
 * through a GestureDetector that sends taps on the watermark to onWatermarkTapped. The watermark
 * is removed when a rewarded video ad pays out, or in onResume once shouldShowWatermark turns
 * false. Each add or remove calls notifyWatermarkChanged so ShareActivity clears its share URIs. A
 * delayed runnable can show a tutorial at most once per activity task.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.StringSignature;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.controls.ShareTutorialLayout;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

import org.greenrobot.eventbus.EventBus;

public class ShareFragment extends ToolbarFragment {

    /**
     * Tag used for the debug log in removeWatermark.
     */
    public static final String TAG = Utils.getClassTag(ShareFragment.class);
    /**
     * URI given to the WatermarkStickerDrawable that addWatermark creates, together with the
     * collage's own image loader.
     */
    public static final Uri WATERMARK_URI = Uri.parse("sticker://watermark/photolab_watermark");
    // Task id for which the tutorial has already been shown
    public static int lastTutorialTaskId = -1;
    /**
     * Set in onViewCreated and null before it, which is why hasWatermark, cancelTutorial,
     * showTutorial and removeWatermark check it first.
     */
    private CollageView collageView;
    /**
     * Read from arguments in onCreateView and used by getCacheKey as the cache signature for
     * loaded images.
     */
    private String resultTrackingInfo;
    private GestureDetector gestureDetector;
    /**
     * Non-null only while the tutorial popup is showing; its dismiss listener sets it back to
     * null, and showTutorial uses it as a gate.
     */
    private PopupWindow tutorialPopup;
    /**
     * Forwards a sticker touch start to the collage unless the touch lands on the watermark
     * sticker, so the watermark does not get the collage's move and zoom handling.
     */
    SimpleStickerStateChangeListener stickerStateChangeListener = new SimpleStickerStateChangeListener() {

        @Override
        public void onTouchStart(MotionEvent event) {
            StickerDrawable clickedSticker = collageView.getStickerAt(event.getX(), event.getY());
            if (collageView.getWatermarkSticker() != clickedSticker)
                collageView.onTouchEvent(event);
        }
    };

    /**
     * The image URI is stored under two keys, but only "EXTRA_IMAGE_URI" is read in this class.
     * Kind is stored as its ordinal, so reordering Kind's constants changes what a stored value
     * means.
     */
    public static ShareFragment newInstance(double sessionId, ProcessingResultEvent.Kind kind, Uri imgUri, String resultTrackingInfo, Bundle collageBundle, boolean wasWatermarkRemoved) {
        final ShareFragment fragment = new ShareFragment();

        final Bundle args = new Bundle();
        args.putParcelable("file_path", imgUri);
        args.putParcelable("EXTRA_IMAGE_URI", imgUri);
        args.putDouble("session_id", sessionId);
        args.putInt(ProcessingResultEvent.Kind.EXTRA, kind.ordinal());
        args.putString("result_tracking_info", resultTrackingInfo);
        args.putBundle("EXTRA_COLLAGE", collageBundle);
        args.putBoolean("wm_removed", wasWatermarkRemoved);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before onViewCreated installs the image loader, so getCacheKey already sees
        // the value on the first load.
        resultTrackingInfo = getArguments().getString("result_tracking_info");
        return inflater.inflate(R.layout.share, container, false);
    }

    @TargetApi(23)
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader must be set before restoreState or setImageUri below, so that content loads
        // through ExtendedAsyncImageLoader.
        collageView = (CollageView) view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setEditCellsSupported(false);
        collageView.setSupportZoom(true);
        collageView.setClipImageBounds(true);
        collageView.setImageLoader(createImageLoader());
        collageView.setOnStickerStateChangeListener(stickerStateChangeListener);

        // A single tap on the watermark is consumed and handled by onWatermarkTapped. Other taps
        // fall through to the default handler, which does not consume them.
        gestureDetector = new GestureDetector(ShareFragment.this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent event) {
                if(Utils.isFragmentDestroyed(ShareFragment.this)) {
                    return true;
                }
                StickerDrawable clickedSticker = collageView.getStickerAt(event.getX(), event.getY());
                if(clickedSticker != null && collageView.getWatermarkSticker() == clickedSticker) {
                    onWatermarkTapped();
                    return true;
                }
                return super.onSingleTapUp(event);
            }
        });

        // Every touch on the collage goes to the gesture detector, and the detector's return value
        // decides whether the touch is consumed.
        collageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Replaces the stickerStateChangeListener set above. A touch start is now forwarded
        // whenever zoom is supported, whichever sticker is under the finger.
        collageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onTouchStart(MotionEvent event) {
                if (collageView.isSupportZoom()) {
                    collageView.onTouchEvent(event);
                }
            }
        });

        // On recreation this whole block is skipped, so neither the image nor the watermark is set
        // up here a second time.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            if(args != null) {
                Bundle collageState = args.getBundle("EXTRA_COLLAGE");
                // A collage Bundle, as produced by getCollageState, wins over the plain image URI.
                if (collageState != null) {
                    collageView.restoreState(collageState);
                } else {
                    final Uri sourceUri = args.getParcelable("EXTRA_IMAGE_URI");
                    collageView.setImageUri(sourceUri);
                }

                if(shouldShowWatermark()) {
                    addWatermark();
                }
                if(shouldShowShareTutorial() || shouldShowWatermarkTutorial()) {
                    // The tutorial waits 2000 ms; cancelTutorial removes this pending callback.
                    collageView.postDelayed(showTutorialRunnable, 2000);
                }
            }
        }

        // Rewarded video is wired up only when the host is ShareActivity and it returns a non-null
        // client.
        final VideoAdsClient videoAdsClient = getActivity() instanceof ShareActivity ? ((ShareActivity) getActivity()).getVideoAdsClient() : null;
        if(videoAdsClient != null) {
            final String name = ((ShareActivity) getActivity()).getTemplateName();
            final String action = getResources().getString(R.string.ad_mob_share_video_id);
            final String label = ((ShareActivity) getActivity()).getResultName();

            videoAdsClient.setCallback(new VideoAdsClient.VideoAdCallback() {

                // Lets onClosed tell a completed view, already logged as "end_close", from an
                // early close, which is logged as "force_close".
                boolean rewarded;

                @Override
                public void onLoaded() {
                }

                @Override
                public void onFailedToLoad(int errorCode) {
                }

                @Override
                public void onRewarded2() {
                    rewarded = true;
                    AnalyticsEvent.rewardedDone(name, action, "end_close", label);
                    if(!Utils.isFragmentDestroyed(ShareFragment.this)) {
                        // When the fragment is already destroyed the watermark is left alone, but
                        // RewardedEvent is still posted.
                        removeWatermark();
                    }
                    EventBus.getDefault().post(new RewardedEvent());
                }

                @Override
                public void onClosed() {
                    if(!rewarded) {
                        AnalyticsEvent.rewardedDone(name, action, "force_close", label);
                    }
                }
            });
        }
    }

    /**
     * All five checks must hold: the user is not pro, arguments exist with "wm_removed" unset,
     * Settings does not hide the watermark, and the host is a ShareActivity that has not removed
     * it. If any one fails, no watermark is shown.
     */
    private boolean shouldShowWatermark() {
        return !BillingWrapper.isPro(getContext()) && getArguments() != null &&
                !getArguments().getBoolean("wm_removed", false) &&
                !Settings.isHideWatermark(getContext()) &&
                getActivity() instanceof ShareActivity &&
                !((ShareActivity)getActivity()).isWatermarkRemoved();
    }

    private boolean shouldShowWatermarkTutorial() {
        return false;
    }

    private boolean shouldShowShareTutorial() {
        return false;
    }

    /**
     * In landscape with a ToolbarActivity host, the toolbar is made transparent with zero
     * elevation.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();

        if(activity instanceof ToolbarActivity && Utils.isLandscape(activity)) {
            ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
            toolbarActivity.setToolbarTransparent(true);
            toolbarActivity.setToolbarElevation(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the watermark conditions changed while paused, for example the user became pro, an
        // existing watermark is removed here. onResume never adds one.
        if (hasWatermark() && !shouldShowWatermark()) {
            removeWatermark();
        }
    }

    /**
     * Focus is dropped before saving. The returned Bundle is the form that newInstance accepts as
     * collageBundle and that is restored through "EXTRA_COLLAGE".
     */
    public Bundle getCollageState() {
        Bundle collageBundle = new Bundle();
        this.collageView.dropFocus();
        this.collageView.saveState(collageBundle);
        return collageBundle;
    }

    public boolean hasWatermark() {
        return collageView != null && collageView.getWatermarkSticker() != null;
    }

    /**
     * Safe to call before the view exists; it then does nothing.
     */
    public void cancelTutorial() {
        if (collageView != null) {
            collageView.removeCallbacks(showTutorialRunnable);
        }
    }

    /**
     * lastTutorialTaskId is static, so the check holds across fragment instances in the same task.
     * The id is recorded before deciding what to show, so the task is marked even when neither
     * tutorial appears.
     */
    private Runnable showTutorialRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.isFragmentDestroyed(ShareFragment.this)) {
                return;
            }

            final Activity activity = getActivity();
            int taskId = activity.getTaskId();
            if (taskId == lastTutorialTaskId) {
                return;
            }

            lastTutorialTaskId = taskId;

            final boolean showShareTutorial = shouldShowShareTutorial();
            final boolean showWmTutorial = shouldShowWatermarkTutorial();

            // With both tutorials due, a popup anchored to the activity's share_list view replaces
            // the toasts.
            if(showShareTutorial && showWmTutorial) {
                final View shareList = activity.findViewById(R.id.share_list);

                final ShareTutorialLayout tutorialLayout = new ShareTutorialLayout(activity);

                tutorialPopup = ShareTutorialLayout.showTutorialPopup(tutorialLayout, shareList);
                tutorialPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        tutorialPopup = null;
                    }
                });

                showTutorial(shareList, tutorialLayout);
                // Re-layout the tutorial a few more times with shrinking delays
                shareList.postDelayed(new Runnable() {

                    // Re-layout trace: the first run comes 50 ms after the initial showTutorial
                    // call. It then reschedules after 1000/9 = 111 ms, 1000/4 = 250 ms and 1000/1
                    // = 1000 ms, while attempts counts 3, 2, 1. The run that sees 0 stops, giving
                    // four delayed re-layouts in total.
                    int attempts = 3;

                    @Override
                    public void run() {
                        if (Utils.isFragmentDestroyed(ShareFragment.this)) {
                            return;
                        }
                        showTutorial(shareList, tutorialLayout);

                        if (attempts > 0) {
                            shareList.postDelayed(this, 1000 / (attempts * attempts));
                            attempts--;
                        }
                    }
                }, 50);
            } else if(showWmTutorial) {
                Toast toast = Utils.makeToast(activity, R.string.watermark_tap_to_remove, Utils.ToastType.TIP);
                // The toast sits horizontally centred, raised 200 dp from the bottom.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, com.norvenia.stickers.utils.Utils.dpToPx(200));
                toast.show();
            } else if(showShareTutorial) {
                Toast toast = Utils.makeToast(activity, R.string.mixes_tutorial_share, Utils.ToastType.TIP);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, com.norvenia.stickers.utils.Utils.dpToPx(200));
                toast.show();
            }
        }
    };

    /**
     * Called after every watermark add or remove, so ShareActivity drops share URIs made with the
     * previous watermark state.
     */
    protected void notifyWatermarkChanged() {
        if(getActivity() instanceof ShareActivity) {
            ((ShareActivity) getActivity()).clearShareUris();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tracking info is saved under "signature"; onCreateView still reads it from the
        // arguments, not from this key.
        outState.putString("signature", resultTrackingInfo);
    }

    /**
     * Returns null when the fragment has no arguments.
     */
    public Uri getImageUri() {
        Bundle args = getArguments();
        return args == null? null: (Uri) args.getParcelable("EXTRA_IMAGE_URI");
    }

    protected IAsyncImageLoader createImageLoader() {
        return new ExtendedAsyncImageLoader();
    }

    /**
     * Binds the stickers library's loader to this fragment's activity and collage, and reacts to
     * load results.
     */
    protected class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

        @Override
        public int getBackgroundColor() {
            return 200;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        protected float getPatternScale() {
            return 1.0f;
        }

        @Override
        public float getDefaultScale() {
            return 1.0f;
        }

        @Override
        protected void onLoadError(Uri from, Exception exception) {
            // On a failed load the host activity is finished. A ProcessingErrorEvent is posted
            // first, but only if the activity's intent carries a "session_id" other than -1. The
            // exception type is chosen by whether external storage is available.
            if (Utils.isFragmentDestroyed(ShareFragment.this)) {
                return;
            }
            final Activity activity = getActivity();
            if (activity != null) {
                final Intent intent = activity.getIntent();
                if (intent != null) {
                    final double sessionId = intent.getDoubleExtra("session_id", -1);
                    if (sessionId != -1) {
                        EventBus.getDefault().post(new ProcessingErrorEvent(sessionId, Utils
                                .isExternalStorageAvailable() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                    }
                }
                activity.finish();
            }
        }

        @Override
        protected void onImageLoaded(Uri uri, StickerDrawable sticker) {
            // Runs after each image load to start any GIF animation in the collage.
            GlideUtils.startGifAnimation(collageView);
        }

        @Override
        protected Key getCacheKey(Uri uri) {
            // A signature from the tracking info gives a different result at the same URI its own
            // cache entry; with no info, null is returned.
            return resultTrackingInfo == null? null: new StringSignature(resultTrackingInfo);
        }
    }

    private void addWatermark() {

        // The collage's own image loader is reused, and notifyWatermarkChanged runs before the
        // fade-in animation starts.
        WatermarkStickerDrawable sticker = new WatermarkStickerDrawable(
                this.getContext(), WATERMARK_URI, collageView.getImageLoader());
        sticker.setRectangle(0, 0, 1f, 1f);
        collageView.addSticker(sticker);
        notifyWatermarkChanged();

        animateWatermark(collageView, sticker);
    }

    /**
     * Updates the popup's targets only while the fragment is alive, the popup is shown and the
     * collage exists.
     */
    public void showTutorial(View v, ShareTutorialLayout tutorialLayout) {
        if (!Utils.isFragmentDestroyed(this)) {
            if (tutorialPopup != null) {
                if (collageView != null) {
                    tutorialLayout.updateTargets(v, collageView);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the popup also triggers its listener, which clears tutorialPopup.
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
    }

    /**
     * Scale goes from 2 to 1 and alpha from 0 to 1 over 1200 ms, after a 500 ms delay. Alpha is
     * set to 0 first, so the sticker stays hidden during the delay. The overshoot interpolator
     * pushes values past their ends, hence the clamp: alpha -0.1 gives -25, clamped to 0, and
     * alpha 1.08 gives 275, clamped to 255. A cancel snaps back to scale 1 and full opacity.
     */
    private static void animateWatermark(final CollageView view, final WatermarkStickerDrawable sticker) {
        if (view == null || sticker == null) {
            return;
        }

        PropertyValuesHolder propertyX = PropertyValuesHolder.ofFloat("scale", 2f, 1f);
        PropertyValuesHolder propertyAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);

        sticker.setImageAlpha(0);

        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(propertyX, propertyAlpha);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float scale = (float) animation.getAnimatedValue("scale");
                sticker.setScale(scale);

                float alpha = (float) animation.getAnimatedValue("alpha");
                int alphai = (int) (255f * alpha);
                alphai = alphai < 0 ? 0 : (alphai > 255 ? 255 : alphai);
                sticker.setImageAlpha(alphai);
            }
        });
        valueAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                sticker.setScale(1);
                sticker.setImageAlpha(255);
            }
        });
        valueAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        valueAnimator.setStartDelay(500);
        valueAnimator.setDuration(1200);
        view.startMoveAnimator(valueAnimator);
    }

    public void removeWatermark() {
        // Does nothing without a view or a watermark sticker; notifyWatermarkChanged runs only
        // when a sticker was actually removed.
        Log.d(TAG, "removeWatermark()");

        if(collageView != null) {
            WatermarkStickerDrawable sticker = this.collageView.getWatermarkSticker();
            if (sticker != null) {
                this.collageView.removeSticker(sticker);
                this.collageView.invalidate();
                notifyWatermarkChanged();
            }
        }
    }

    private void onWatermarkTapped() {
    }
}
