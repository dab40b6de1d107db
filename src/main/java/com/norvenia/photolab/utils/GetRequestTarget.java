package com.norvenia.photolab.utils;

import android.view.View;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * A target over a view that loads nothing: it only reads the Glide request kept on the view.
 */
public class GetRequestTarget extends ViewTarget<View, Object> {

    public GetRequestTarget(View view) {
        super(view);
    }

    @Override
    public void onResourceReady(Object resource, GlideAnimation<? super Object> glideAnimation) {
    }
}
