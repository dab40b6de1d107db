/*
 * Wraps one Facebook NativeAd together with the view built for it, inflating either the redesign
 * or the groups template and attaching it to the container given to bind. AdFetcher keeps these
 * objects in per-placement pools, reads position, bound and loadTime to decide when to hand them
 * out or refresh them, and calls setNativeAd to swap in a newly loaded ad. That swap unregisters
 * and destroys the old ad, then rebinds the new one into the same container. A Callback is told
 * when the view leaves a container. Static helpers also cycle through two fixed banner arrays, and
 * a nested ShapeDrawable paints a gradient frame behind ad content.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdHolder {

    /**
     * Cycled by nextEffectBanner; after the fifth entry the sequence starts over at the first.
     */
    private static final int[] effectBanners = {
            R.drawable.banner_go_pro_effects6,
            R.drawable.banner_go_pro_effects7,
            R.drawable.banner_go_pro_effects8,
            R.drawable.banner_go_pro_effects9,
            R.drawable.banner_go_pro_effects10
    };

    private static volatile int effectIndex = 0;

    private static final int[] categoryBanners = {
            R.drawable.banner_go_pro_category6,
            R.drawable.banner_go_pro_category7,
            R.drawable.banner_go_pro_category8,
            R.drawable.banner_go_pro_category9,
            R.drawable.banner_go_pro_category10
    };

    private static volatile int categoryIndex = 0;

    private static final String logTag = Utils.getClassTag(AdHolder.class);

    private View adView;
    private LayoutInflater inflater;
    /**
     * Records which template the current adView was built from; bind rebuilds the view when a
     * different one is asked for.
     */
    private boolean useRedesign = true;

    /**
     * Set by bind; AdFetcher compares it with its session ID before handing this holder out again.
     */
    int position;

    // set when bound to a container, reset after the ad has been replaced
    boolean bound;

    /**
     * Set on construction and on every setNativeAd; refreshAds measures staleness from it.
     */
    long loadTime;

    // notified with the position when the ad view leaves its previous container
    public interface Callback {
        void onAdReleased(int position);
    }

    /**
     * The callback from the latest successful bind, invoked when the view is taken out of that
     * container.
     */
    private Callback callback;

    private NativeAd nativeAd;

    public AdHolder(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        this.loadTime = System.currentTimeMillis();
    }

    /**
     * Worked example: with effectIndex at 7 this returns entry 7 % 5 = 2 and leaves the index at
     * 8.
     */
    public static int nextEffectBanner() {
        return effectBanners[effectIndex++ % effectBanners.length];
    }

    public static int nextCategoryBanner() {
        return categoryBanners[categoryIndex++ % categoryBanners.length];
    }

    void setNativeAd(NativeAd nativeAd) {
        // The container has to be captured before the old view reference is dropped, because the
        // rebind below needs it.
        ViewParent parent = getAdParent();
        ViewGroup container = null;
        if (parent instanceof ViewGroup) {
            container = (ViewGroup) parent;
        }
        // With adView cleared, bind inflates a fresh view, and its removeAllViews on the container
        // takes the old view out.
        adView = null;
        detachView();
        // The old ad is unregistered and destroyed before the field is overwritten, otherwise it
        // could no longer be reached.
        destroyNativeAd();
        this.nativeAd = nativeAd;
        this.loadTime = System.currentTimeMillis();
        if (container != null) {
            // Errors while rebinding are printed and swallowed so they do not escape into the ad
            // load callback.
            try {
                bind(inflater, container, useRedesign, position, callback);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // Reset after the rebind so refreshAds applies the one-hour age until the next external
        // bind.
        bound = false;
    }

    /**
     * Returns false only when the view already sits in this container with the same template;
     * otherwise it rebuilds or moves the view, fills the container with it and returns true. The
     * callback receives the position passed to this call.
     */
    public boolean bind(LayoutInflater inflater, ViewGroup container, boolean useRedesign, int position,
                        Callback callback) {
        bound = true;
        this.inflater = inflater;
        // A template change needs a new view, so the ad is unregistered from the old one before
        // createRedesignView or createGroupsView registers the new one.
        if (adView != null && this.useRedesign != useRedesign) {
            nativeAd.unregisterView();
            if (this.callback != null) {
                this.callback.onAdReleased(position);
            }
            detachView();
            adView = null;
        }
        if (adView == null) {
            adView = useRedesign ?
                    createRedesignView(nativeAd, inflater) :
                    createGroupsView(nativeAd, inflater);
            this.useRedesign = useRedesign;
        } else if (adView.getParent() != container) {
            if (this.callback != null) {
                this.callback.onAdReleased(position);
            }
            detachView();
        } else {
            // nothing to do
            return false;
        }
        // Any other content in the container, including a view left over from setNativeAd, is
        // cleared first.
        container.removeAllViews();
        container.addView(adView);
        this.callback = callback;
        this.position = position;
        return true;
    }

    private ViewParent getAdParent() {
        return adView != null ? adView.getParent() : null;
    }

    private View createRedesignView(final NativeAd nativeAd, final LayoutInflater inflater) {
        // When the placement ID equals this literal, the second redesign layout and a
        // medium-weight CTA typeface are used.
        boolean useAltRedesign = "YOUR_FB_PLACEMENT_ID".equals(nativeAd.getPlacementId());
        Context context = inflater.getContext();
        ViewGroup adContainer = (ViewGroup) inflater.inflate(useAltRedesign ? R.layout.templ_ad_redesign2 : R.layout.templ_ad_redesign1,
                null, false);
        // Passing true makes the bottom band of the frame darkest at its top edge and fade
        // downward.
        ViewCompat.setBackground(adContainer.findViewById(android.R.id.background), new FrameDrawable(context, nativeAd, true));
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        AdChoicesParent choicesParent = (AdChoicesParent) adContainer.findViewById(R.id.ad_choices_parent);
        choicesParent.addView(adChoicesView);
        choicesParent.bindAd(adContainer, nativeAd);
        Typeface robotoRegular = AssetTypefaceManager.getRobotoRegular(context);
        MediaView mediaView = (MediaView) adContainer.findViewById(android.R.id.primary);
        mediaView.setNativeAd(nativeAd);
        TextView titleView = (TextView) adContainer.findViewById(android.R.id.text1);
        titleView.setTypeface(robotoRegular);
        titleView.setText(nativeAd.getAdTitle());
        TextView ctaView = (TextView) adContainer.findViewById(android.R.id.button1);
        ctaView.setTypeface(useAltRedesign ? AssetTypefaceManager.getRobotoMedium(context) : robotoRegular);
        CharSequence cta = nativeAd.getAdCallToAction();
        // Only a null call to action falls back to the default label; an empty string is shown as
        // is.
        ctaView.setText(cta == null ? context.getText(R.string.ad_button) : cta);
        TextView subtitleView = (TextView) adContainer.findViewById(android.R.id.text2);
        subtitleView.setTypeface(robotoRegular);
        List<View> clickable = new ArrayList<>();
        clickable.add(titleView);
        clickable.add(ctaView);
        // Only the title and the CTA button are clickable in this template.
        nativeAd.registerViewForInteraction(adContainer, clickable);
        return adContainer;
    }

    private View createGroupsView(final NativeAd nativeAd, LayoutInflater inflater) {
        Context context = inflater.getContext();

        View adView = inflater.inflate(R.layout.templ_groups_ad, null, false);
        AdChoicesParent choicesParent = (AdChoicesParent) adView.findViewById(R.id.ad_choices_parent);
        MediaView mediaView = (MediaView) adView.findViewById(android.R.id.primary);

        Typeface typeface = AssetTypefaceManager.getRobotoRegular(context);

        TextView titleView = (TextView) adView.findViewById(android.R.id.text1);
        titleView.setTypeface(typeface);

        TextView namePlaceTv = (TextView) adView.findViewById(android.R.id.text2);
        namePlaceTv.setTypeface(typeface);
        // gradient frame background sized from the ad cover image
        FrameDrawable bg = new FrameDrawable(context, nativeAd, false);
        ViewCompat.setBackground(namePlaceTv, bg);

        TextView ctaView = (TextView) adView.findViewById(android.R.id.title);
        ctaView.setTypeface(typeface);

        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        choicesParent.addView(adChoicesView);

        choicesParent.bindAd(adView, nativeAd);

        mediaView.setNativeAd(nativeAd);

        titleView.setText(nativeAd.getAdTitle());

        String cta = nativeAd.getAdCallToAction();
        if (TextUtils.isEmpty(cta)) {
            cta = context.getResources().getString(R.string.ad_button);
        }
        // Normalizes case, e.g. "INSTALL NOW" becomes "Install now"; a one-character CTA is left
        // unchanged.
        ctaView.setText(cta.length() > 1 ?
                Character.toUpperCase(cta.charAt(0)) + cta.substring(1).toLowerCase() : cta);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adView);
        // The whole inflated view is registered as the clickable area here.
        nativeAd.registerViewForInteraction(adView, clickableViews);
        return adView;
    }

    /**
     * Detaches the current view from whatever ViewGroup holds it and leaves the reference in
     * place.
     */
    private void detachView() {
        if (adView != null) {
            ViewParent viewParent = adView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(adView);
            }
        }
    }

    /**
     * Clears the field so calling it again does nothing.
     */
    private void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Paints two gradient bands, one at the top and one at the bottom, and leaves the middle
     * unpainted.
     */
    private static class FrameDrawable extends ShapeDrawable {

        private static class FrameShape extends Shape {

            private final Paint topPaint = new Paint(Paint.DITHER_FLAG);
            private final Paint bottomPaint = new Paint(Paint.DITHER_FLAG);
            private final float aspectRatio;
            private final float frameHeight;
            private final int[] topColors;
            private final float[] topPositions;
            private final int[] bottomColors;
            private final float[] bottomPositions;
            private float cachedSplit;

            public FrameShape(NativeAd nativeAd, float frameHeight,
                              int[] topColors, float[] topPositions,
                              int[] bottomColors, float[] bottomPositions) {
                // The cover image's width-to-height ratio is used only when both sides are
                // positive, and is never lower than the fixed fallback.
                if (nativeAd.getAdCoverImage() != null && nativeAd.getAdCoverImage().getWidth() > 0 && nativeAd.getAdCoverImage().getHeight() > 0) {
                    this.aspectRatio = Math.max((float) nativeAd.getAdCoverImage().getWidth() / nativeAd.getAdCoverImage().getHeight(), 1.9110321f);
                } else {
                    this.aspectRatio = 1.9110321f;
                }
                this.frameHeight = frameHeight;
                this.topColors = topColors;
                this.topPositions = topPositions;
                this.bottomColors = bottomColors;
                this.bottomPositions = bottomPositions;
            }

            @Override
            public void draw(Canvas canvas, Paint paint) {
                // A positive frameHeight is used directly; otherwise each band fills the space
                // left by an image at aspectRatio, e.g. width 400 and ratio 2 give 200, so a
                // height of 300 leaves split 50.
                float split;
                if (frameHeight > 0) {
                    split = frameHeight;
                } else {
                    float value = getWidth() / aspectRatio;
                    split = (getHeight() - value) / 2;
                }
                // Shaders depend on split and on the height, so they are rebuilt only when split
                // differs from the last drawn value.
                if (cachedSplit != split) {
                    LinearGradient shader = new LinearGradient(0, 0, 0, split, topColors, topPositions, Shader.TileMode.CLAMP);
                    topPaint.setShader(shader);
                    shader = new LinearGradient(0, getHeight() - split, 0, getHeight(), bottomColors, bottomPositions, Shader.TileMode.CLAMP);
                    bottomPaint.setShader(shader);
                    cachedSplit = split;
                }
                // The top band spans from 0 to split and the bottom band from height minus split
                // to height, each with its own gradient.
                canvas.drawRect(0, 0, getWidth(), split, topPaint);
                canvas.drawRect(0, getHeight() - split, getWidth(), getHeight(), bottomPaint);
            }
        }

        /**
         * The band height is 48 dp. The top band fades from 0x88-alpha black to transparent; the
         * flag only chooses which end of the bottom band carries the 0x3c-alpha black.
         */
        public FrameDrawable(Context context, NativeAd nativeAd, boolean horizontal) {
            super(new FrameShape(nativeAd,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()),
                    new int[]{0x88000000, 0x00000000},
                    new float[]{0, 1},
                    new int[]{(horizontal ? 0x3c000000 : 0), (!horizontal ? 0x3c000000 : 0)},
                    new float[]{0, 1}));
            getPaint().setStyle(Paint.Style.FILL);
        }
    }
}
