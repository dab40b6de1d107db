/*
 * Wraps a Facebook NativeAdsManager and the horizontally scrolling NativeAdScrollView built from
 * it, so one ad carousel can be moved between host ViewGroups such as recycled list cells.
 * attachToGroup builds the scroll view lazily through createScrollView and the nested provider,
 * which inflates one card per NativeAd, and afterwards only reparents that view unless the layout
 * flag changes. A second manager from createAdsManager can load new ads in the background, and
 * swapPendingAds switches to it once it has loaded, tearing down the old ads and re-attaching to
 * the same parent. The inflater, callback, position and layout flag from the last attach are kept
 * so a swap can repeat it, and createScrollView reads that inflater, so an attach must come before
 * any view is built.
 */
package com.norvenia.photolab.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.controls.AdChoicesParent;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdScrollHolder {
    private static final String logTag = Utils.getClassTag(AdScrollHolder.class);

    /**
     * Background drawables handed out in turn by nextDrawableRes and shared by every instance.
     */
    private static final int[] scrollDrawableIds = {
            R.drawable.h_scroll6,
            R.drawable.h_scroll7,
            R.drawable.h_scroll8,
            R.drawable.h_scroll9,
            R.drawable.h_scroll10
    };
    /**
     * Shared counter advanced by nextDrawableRes; it is never reset, only reduced by the modulo
     * where it is used.
     */
    private static volatile int nextDrawableIndex = 0;

    private AdHolder.Callback callback;
    private LayoutInflater inflater;
    private View adView;
    private boolean useListLayout = true;
    private NativeAdsManager adsManager;
    private NativeAdsManager pendingAdsManager;
    /**
     * Time the active manager was created or last swapped in; set by the constructor and by
     * swapPendingAds.
     */
    long loadTimeMillis;
    String placementId;
    int position;
    /**
     * Set by every attachToGroup call, including one that returns false, and cleared at the end of
     * a successful swap.
     */
    boolean attached;

    public AdScrollHolder(Context context, String placementId) {
        // The manager asks for 2 ads on devices Utils reports as low-end and 4 on all others.
        adsManager = new NativeAdsManager(context, placementId, Utils.isLowEndDevice(context)? 2 : 4);
        this.placementId = placementId;
        loadTimeMillis = System.currentTimeMillis();
    }

    public NativeAdsManager getAdsManager() {
        return adsManager;
    }

    /**
     * Lazily creates the standby manager with the same placement and ad count as the constructor;
     * repeated calls return the same instance until swapPendingAds takes it. Nothing here starts
     * its load, and swapPendingAds ignores it until isLoaded is true.
     */
    public NativeAdsManager createAdsManager(Context context) {
        if(pendingAdsManager == null) {
            pendingAdsManager = new NativeAdsManager(context, placementId, Utils.isLowEndDevice(context) ? 2 : 4);
        }
        return pendingAdsManager;
    }

    /**
     * Does nothing unless a standby manager exists and has loaded. The parent is read first,
     * because getAdParent goes through adView, which is cleared next. The old manager's ads are
     * then unregistered and destroyed, and a new scroll view is attached to that same parent using
     * the saved inflater, layout flag, position and callback.
     */
    public void swapPendingAds() {
        if (pendingAdsManager != null && pendingAdsManager.isLoaded()) {
            NativeAdsManager oldAdsManager = adsManager;
            adsManager = pendingAdsManager;
            pendingAdsManager = null;
            ViewParent parent = getAdParent();
            ViewGroup viewGroup = null;
            if(parent instanceof ViewGroup) {
                viewGroup = (ViewGroup) parent;
            }
            adView = null;
            detachView();
            unregisterAds(oldAdsManager);
            destroyAds(oldAdsManager);

            loadTimeMillis = System.currentTimeMillis();
            if(viewGroup != null) {
                try {
                    // With adView now null, attachToGroup builds a fresh view from the new
                    // manager, and its removeAllViews drops the old view from the group. Errors
                    // here are printed and swallowed, so the swap itself still completes.
                    attachToGroup(inflater, viewGroup, useListLayout, position, callback);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            // Overrides the true that attachToGroup just set, so attached is false after every
            // successful swap.
            attached = false;
        }
    }

    /**
     * Walks the ads by calling nextNativeAd once per unique ad, so the loop count comes from
     * getUniqueNativeAdCount, and detaches each ad from its registered views. A null manager is a
     * no-op.
     */
    private void unregisterAds(NativeAdsManager adsManager) {
        if(adsManager != null) {
            int uniqueNativeAdCount = adsManager.getUniqueNativeAdCount();
            for (int i = 0; i < uniqueNativeAdCount; i++) {
                NativeAd ad = adsManager.nextNativeAd();
                if(ad != null) {
                    ad.unregisterView();
                }
            }
        }
    }

    /**
     * Same walk as unregisterAds but destroys each ad; during a swap it runs after unregisterAds,
     * on the old manager only.
     */
    private void destroyAds(NativeAdsManager adsManager) {
        if(adsManager != null) {
            int uniqueNativeAdCount = adsManager.getUniqueNativeAdCount();
            for (int i = 0; i < uniqueNativeAdCount; i++) {
                NativeAd ad = adsManager.nextNativeAd();
                if(ad != null) {
                    ad.destroy();
                }
            }
        }
    }

    /**
     * Null when no view has been built or the view has no parent.
     */
    ViewParent getAdParent() {
        return adView != null? adView.getParent() : null;
    }

    /**
     * Reports only the active manager, never the standby one.
     */
    public boolean isAdsLoaded() {
        return adsManager.isLoaded();
    }

    /**
     * Cycles through the five drawables: the first call returns entry 0, the fifth entry 4 and the
     * sixth entry 0 again.
     */
    public static int nextDrawableRes() {
        return scrollDrawableIds[nextDrawableIndex++ % scrollDrawableIds.length];
    }

    /**
     * Returns false when the view already sits in this group and true after it was added. A
     * changed layout flag discards the existing view, after notifying the old callback and
     * unregistering the ads, so cards in the new layout are built. An existing view in another
     * parent is moved instead: the old callback hears onAdReleased with this call's position
     * argument, the view leaves its parent, and the target group is emptied before the view is
     * added at full size.
     */
    public boolean attachToGroup(LayoutInflater inflater, ViewGroup view,
                                 boolean useListLayout, int position, AdHolder.Callback callback) {
        attached = true;
        this.inflater = inflater;
        if (adView != null && this.useListLayout != useListLayout) {
            if (this.callback != null) {
                this.callback.onAdReleased(position);
            }
            detachView();
            unregisterAds(adsManager);
            adView = null;
        }
        if (adView == null) {
            // create a new ad view
            adView = createScrollView(adsManager, useListLayout);
            this.useListLayout = useListLayout;
        } else {
            // ad is created...
            if (adView.getParent() == view) {
                // already attached to the right parent
                return false;
            } else {
                if (this.callback != null) {
                    this.callback.onAdReleased(position);
                }
                detachView();
            }
        }
        view.removeAllViews();
        view.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL));
        // Callback and position are stored only after a successful add, so an early false return
        // keeps the previous ones.
        this.callback = callback;
        this.position = position;
        return true;
    }

    /**
     * Takes its context from the inflater saved by attachToGroup. Clipping is turned off on the
     * scroll view and, when its first child is a ViewPager, on that pager too, so cards may draw
     * outside their bounds.
     */
    private NativeAdScrollView createScrollView(NativeAdsManager adsManager, boolean useListLayout) {
        Context context = inflater.getContext();
        NativeAdScrollView adScrollView = new NativeAdScrollView(context,
                adsManager, new NativeAdScrollViewProvider(context, useListLayout));
        View inner = null;
        if (adScrollView.getChildCount() > 0) {
            inner = adScrollView.getChildAt(0);
        }
        adScrollView.setClipChildren(false);
        if (inner instanceof ViewPager) {
            ((ViewPager) inner).setClipChildren(false);
        }
        return adScrollView;
    }

    /**
     * Removes adView from the ViewGroup holding it; a no-op when adView is null or has no
     * ViewGroup parent.
     */
    private void detachView() {
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
        }
    }

    /**
     * Builds one card per ad for NativeAdScrollView; the typeface, background, button text and
     * card height are shared by every card, so the constructor loads them once.
     */
    public static class NativeAdScrollViewProvider implements NativeAdScrollView.AdViewProvider {
        private LayoutInflater inflater;
        private final Typeface typeface;
        private final Drawable choicesBackground;
        private String buttonText;
        private final boolean listItemLayout;
        private int cardHeight;

        public NativeAdScrollViewProvider(Context context, boolean listItemLayout) {
            inflater = LayoutInflater.from(context);
            typeface = AssetTypefaceManager.getRobotoMedium(context);
            choicesBackground = ContextCompat.getDrawable(context, R.drawable.templ_groups_ad_choices_bg);
            Resources res = context.getResources();
            buttonText = res.getString(R.string.ad_button);
            this.listItemLayout = listItemLayout;
            // Card height follows screen width; for example, a width of 1080 px gives 1080 /
            // 1.9138756 ≈ 564.3, and subtracting a 12 px corner radius gives 552.3, which
            // truncates to 552.
            this.cardHeight = (int) (Utils.getScreenSize(context).x / 1.9138756d - res.getDimension(R.dimen.group_card_corner_radius));
        }

        @Override
        public View createView(NativeAd nativeAd, int position) {
            // Inflated without a parent because the card is wrapped in a FrameLayout below; the
            // flag picks the list card layout or the groups card layout.
            @SuppressLint("InflateParams")
            View adRoot = inflater.inflate(listItemLayout ? R.layout.templ_ad_list_item :
                    R.layout.templ_groups_ad_list_item, null, false);

            AdChoicesParent adChoicesParent = (AdChoicesParent) adRoot.findViewById(R.id.ad_choices_parent);
            TextView textView2 = (TextView) adRoot.findViewById(android.R.id.text2);
            textView2.setTypeface(typeface);
            MediaView mediaView = (MediaView) adRoot.findViewById(android.R.id.icon2);
            Button button = (Button) adRoot.findViewById(android.R.id.button1);
            button.setTypeface(typeface);

            // Drops any children the layout placed here, so exactly one AdChoicesView ends up in
            // the parent.
            if (adChoicesParent.getChildCount() > 0) {
                adChoicesParent.removeAllViews();
            }
            AdChoicesView adChoicesView = new AdChoicesView(adRoot.getContext(), nativeAd, true);
            CompatibilityHelper.setViewBackground(adChoicesView, choicesBackground);
            adChoicesParent.addView(adChoicesView);
            // Binding lets AdChoicesParent act on touches for this ad and card.
            adChoicesParent.bindAd(adRoot, nativeAd);

            {
                // Falls back to the subtitle when the body is null or empty.
                String adText = nativeAd.getAdBody();
                if (TextUtils.isEmpty(adText)) {
                    adText = nativeAd.getAdSubtitle();
                }
                textView2.setText(adText);
            }

            mediaView.setNativeAd(nativeAd);

            {
                // A null or empty call to action falls back to the localized ad_button text.
                String adText = nativeAd.getAdCallToAction();
                if (TextUtils.isEmpty(adText)) {
                    adText = buttonText;
                }
                button.setText(adText);
            }

            // Only the button is registered as the clickable area for the ad.
            List<View> viewList = new ArrayList<>();
            viewList.add(button);
            nativeAd.registerViewForInteraction(adRoot, viewList);

            FrameLayout frameLayout = new FrameLayout(inflater.getContext()) {
                // The height is forced to exactly cardHeight, whatever the parent offers. The width
                // spec is passed through unchanged.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
                }
            };
            // Clipping is turned off so the card can draw outside the fixed-height wrapper.
            frameLayout.addView(adRoot);
            frameLayout.setClipChildren(false);
            return frameLayout;
        }

        @Override
        public void destroyView(NativeAd nativeAd, View view) {
            // Undoes the interaction registration made in createView.
            nativeAd.unregisterView();
        }
    }
}
