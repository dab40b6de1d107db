/*
 * Holds one already-loaded NativeAd and the rectangular card built for it, moving that single view
 * between host ViewGroups. attachTo builds the card on first use through createAdView and
 * afterwards only reparents it, telling the previous callback through Callback.onAdDetached when
 * the view leaves another parent. The inflater, callback and position from the last successful
 * attach are kept on the holder.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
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

public class RectAdHolder {
    private static final String logTag = Utils.getClassTag(RectAdHolder.class);

    private Callback callback;
    private LayoutInflater inflater;
    private View adView;
    private NativeAd nativeAd;
    /**
     * Set once at construction; nothing in this class updates it.
     */
    long loadTimeMillis;
    String placementId;
    int position;
    boolean attached;

    public RectAdHolder(NativeAd nativeAd, String placementId) {
        this.nativeAd = nativeAd;
        this.placementId = placementId;
        loadTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns false when the view already lives in parent and true after it was added. The parent
     * is emptied first, so it ends up holding only this ad. attached is set even on the false
     * path, while callback and position are replaced only on the true path.
     */
    public boolean attachTo(LayoutInflater inflater, ViewGroup parent, int position, Callback callback) {
        attached = true;
        this.inflater = inflater;
        if (adView == null) {
            adView = createAdView(nativeAd, inflater, parent);
        } else {
            if (adView.getParent() == parent) {
                return false;
            }
            if (this.callback != null) {
                // The previous callback is called with this call's position argument, not the
                // stored one.
                this.callback.onAdDetached(position);
            }
            detachView();
        }
        parent.removeAllViews();
        parent.addView(adView);
        this.callback = callback;
        this.position = position;
        return true;
    }

    /**
     * Inflates rect_ad against parent only for its layout params, without attaching it, then fills
     * the media, icon, title, social context and button slots from the ad.
     */
    private View createAdView(NativeAd nativeAd, LayoutInflater inflater, ViewGroup parent) {
        Context context = inflater.getContext();
        ViewGroup adRoot = (ViewGroup) inflater.inflate(R.layout.rect_ad, parent, false);
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        AdChoicesParent choicesParent = (AdChoicesParent) adRoot.findViewById(R.id.ad_choices_parent);
        choicesParent.addView(adChoicesView);
        choicesParent.bindAd(adRoot, nativeAd);
        Typeface robotoRegular = AssetTypefaceManager.getRobotoRegular(context);
        Typeface robotoMedium = AssetTypefaceManager.getRobotoMedium(context);

        {
            MediaView mediaView = (MediaView) adRoot.findViewById(android.R.id.primary);
            mediaView.setNativeAd(nativeAd);
        }

        {
            ImageView image = (ImageView) adRoot.findViewById(android.R.id.icon);
            // The SDK helper downloads the icon and shows it in the ImageView.
            NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), image);
        }

        {
            TextView textView = (TextView) adRoot.findViewById(android.R.id.text1);
            textView.setTypeface(robotoMedium);
            textView.setText(nativeAd.getAdTitle());
        }

        {
            TextView textView = (TextView) adRoot.findViewById(android.R.id.summary);
            textView.setTypeface(robotoRegular);
            textView.setText(nativeAd.getAdSocialContext());
        }

        {
            Button button = (Button) adRoot.findViewById(android.R.id.button1);
            button.setTypeface(robotoMedium);
            CharSequence label = nativeAd.getAdCallToAction();
            // Only a null call to action falls back to ad_button; an empty one is shown as is,
            // unlike the scroll cards, which also replace empty text.
            if(label == null) {
                label = context.getText(R.string.ad_button);
            }
            button.setText(label);
        }

        {
            // text2 gets only a typeface; no text is set here.
            TextView textView = (TextView) adRoot.findViewById(android.R.id.text2);
            textView.setTypeface(robotoRegular);
        }

        // The title and the button are the clickable areas of the ad.
        List<View> clickableGroup = new ArrayList<>();
        clickableGroup.add(adRoot.findViewById(android.R.id.text1));
        clickableGroup.add(adRoot.findViewById(android.R.id.button1));
        nativeAd.registerViewForInteraction(adRoot, clickableGroup);

        return adRoot;
    }

    private void detachView() {
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
        }
    }

    public interface Callback {
        void onAdDetached(int position);
    }
}
