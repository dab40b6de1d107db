// Stand-in for the Facebook Audience Network's NativeAd (ads are not served here): an ad never fills, the listener gets AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener adListener;
    private View registeredView;
    private boolean destroyed;

    // Parts of a loaded ad; no ad loads here, so they stay null.
    private String adTitle;
    private String adBody;
    private String adSubtitle;
    private String adSocialContext;
    private String adCallToAction;
    private String adChoicesLinkUrl;
    private Image adIcon;
    private Image adCoverImage;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public enum MediaCacheFlag {
        ICON,
        IMAGE;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad network is reachable: the listener is told on the main thread that there is no fill.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the real SDK, which requests an ad over the network, this stub never
                // loads one and only reports no fill.
                if (adListener != null && !destroyed) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * This stub only stores the view. It ignores the clickable views and attaches no click
     * handling or impression logging, unlike the real SDK.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
    }

    /**
     * This getter and those below give null here, since no ad ever loads, whereas the real SDK
     * returns the loaded ad's parts.
     */
    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdSubtitle() {
        return adSubtitle;
    }

    public String getAdSocialContext() {
        return adSocialContext;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public String getAdChoicesLinkUrl() {
        return adChoicesLinkUrl;
    }

    public Image getAdIcon() {
        return adIcon;
    }

    public Image getAdCoverImage() {
        return adCoverImage;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image != null && imageView != null) {
            Glide.with(imageView.getContext()).load(image.getUrl()).into(imageView);
        }
    }
}
