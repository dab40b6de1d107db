package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * A photo inside a collage cell: an image sticker that shows the "crop" fraction of its image.
 */
public class CroppedImageStickerDrawable extends ImageStickerDrawable {
    public static final StickerKind KIND = StickerKind.CroppedImage;

    private final RectF crop = new RectF(0, 0, 1, 1);
    private int changes = Integer.MAX_VALUE;

    public CroppedImageStickerDrawable(Context context, Bundle bundle, IAsyncImageLoader imageLoader) {
        super(context, bundle, imageLoader);
        RectF savedCrop = bundle.getParcelable("crop");
        if (savedCrop != null) {
            crop.set(savedCrop);
        }
    }

    /**
     * True while the photo is loaded and can be drawn.
     */
    public boolean isValid() {
        return isLoaded() && getBitmap() != null && !getBitmap().isRecycled();
    }

    public Uri getImageSource() {
        return getUri();
    }

    @Override
    public void markDirty(int flags) {
        super.markDirty(flags);
        changes |= flags;
    }

    /**
     * Whether the sticker changed in any of flags since the last call; the call clears them.
     */
    public boolean hasChanged(int flags) {
        boolean changed = (changes & flags) != 0;
        changes &= ~flags;
        return changed;
    }

    @Override
    protected RectF getCropFraction() {
        return crop;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    @Override
    public Bundle saveState() {
        Bundle bundle = super.saveState();
        bundle.putParcelable("crop", new RectF(crop));
        return bundle;
    }
}
