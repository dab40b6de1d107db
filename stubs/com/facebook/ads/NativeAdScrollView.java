// Stand-in for the Facebook Audience Network's NativeAdScrollView (ads are not served here): a horizontal row of the manager's ads, built by the provider.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class NativeAdScrollView extends LinearLayout {

    public interface AdViewProvider {
        View createView(NativeAd nativeAd, int position);

        void destroyView(NativeAd nativeAd, View view);
    }

    public NativeAdScrollView(Context context) {
        super(context);
    }

    public NativeAdScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider) {
        super(context);
        if (!manager.isLoaded()) {
            throw new IllegalStateException("NativeAdsManager not loaded");
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        int count = manager.getUniqueNativeAdCount();
        // Each unique ad gets its view at once, and provider.destroyView is never called here,
        // unlike the Audience Network class, which hands discarded views to destroyView.
        for (int i = 0; i < count; i++) {
            row.addView(provider.createView(manager.nextNativeAd(), i));
        }
        scroll.addView(row);
        addView(scroll);
    }
}
