/*
 * Lets code react to a few sticker view events without writing out the rest: every body is empty,
 * and the one boolean callback answers false.
 */
package com.norvenia.stickers.utils;

import android.view.MotionEvent;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;

/**
 * An {@link StickersImageView.OnStickerStateChangeListener} whose callbacks do nothing;
 * subclasses override only the ones they need.
 */
public class SimpleStickerStateChangeListener implements StickersImageView.OnStickerStateChangeListener {
    @Override
    public void onFocusCleared() {
    }

    @Override
    public void onDoubleTap(MotionEvent event) {
    }

    @Override
    public void onFocusedStickerClick(StickerDrawable sticker) {
    }

    @Override
    public void onStickerFocused(StickerDrawable sticker, boolean animate) {
    }

    @Override
    public void onImageClick() {
    }

    @Override
    public void onStickerDoubleTap(StickerDrawable sticker) {
    }

    @Override
    public void onStickerUnfocused(StickerDrawable sticker, boolean removed) {
    }

    /**
     * False tells the caller this listener did not consume the confirmed single tap; a subclass
     * that returns true claims it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    @Override
    public void onStickerDelete(StickerDrawable sticker) {
    }

    /**
     * Called when a touch starts on the view.
     */
    public void onTouchStart(MotionEvent event) {
    }
}
