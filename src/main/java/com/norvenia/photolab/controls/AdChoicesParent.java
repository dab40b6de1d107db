/*
 * Holds an AdChoicesView and watches touches on it. Once bindAd has supplied the ad and its card,
 * a touch-down that comes within 3650 ms of the last recorded one opens the ad's AdChoices URL in
 * a browsable activity and consumes the event. Any other touch-down records its time, and all
 * touches then go to normal FrameLayout handling.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;

public class AdChoicesParent extends FrameLayout {

    private NativeAd nativeAd;
    private View boundView;
    /**
     * Time of the last touch-down that began a new window; a touch that opens the link does not
     * update it.
     */
    private long lastClickTime;

    public AdChoicesParent(Context context) {
        super(context);
    }

    public AdChoicesParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdChoicesParent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void bindAd(View boundView, NativeAd nativeAd) {
        this.boundView = boundView;
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Counts only ACTION_DOWN, and only when an ad and a card are bound and a child exists.
        // For example, with downs at T, T+2000 and T+5000 ms: T is recorded, T+2000 opens the link
        // and leaves T stored, and T+5000 is 5000 ms after T, so it is recorded as the new start.
        if (boundView != null && nativeAd != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && getChildCount() > 0) {
            long curTime = System.currentTimeMillis();
            // a second touch soon after the first one opens the AdChoices link directly
            if (curTime - lastClickTime < 3650L) {
                // The card must still be attached to a parent, whose context starts the activity.
                ViewParent parent = boundView.getParent();
                if (parent instanceof View) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(nativeAd.getAdChoicesLinkUrl()));
                        ((View) parent).getContext().startActivity(intent);
                        return true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                lastClickTime = curTime;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
