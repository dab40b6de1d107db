/*
 * Keeps an ordered list of picked image URIs, capped at the free sticker slots, and notifies one
 * optional listener after each toggle or whole-list replacement. Selecting a URI that is already
 * present removes it; selecting a new one adds it only while the cap has room. Camera support is
 * inert: it reports never launched and launching does nothing.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

public class SimpleImageSelectorImpl implements ImageSelector {
    public interface Callback {
        void onSelectionChanged();
    }

    private ArrayList<Uri> selectedImages;
    private Callback callback;
    private final int maxCount;
    private Context context;

    public SimpleImageSelectorImpl(Context context, int occupiedCount, int maxStickersForPack,
                                   Callback callback) {
        selectedImages = new ArrayList<Uri>();
        this.context = context;
        // Slots left after the occupied stickers: 30 per pack with 3 occupied leaves 27. At zero
        // or below, every add is refused.
        this.maxCount = maxStickersForPack - occupiedCount;
        setCallback(callback);
    }

    public void release() {
    }

    @Override
    public boolean isCameraLaunched() {
        return false;
    }

    @Override
    public void launchCamera() {
    }

    @Override
    public boolean onImageSelected(Uri imageUri) {
        return toggleImage(imageUri);
    }

    public int getSelectedCount() {
        return selectedImages.size();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it skip both the cap and
     * the listener.
     */
    public ArrayList<Uri> getSelectedImages() {
        return selectedImages;
    }

    /**
     * Stores the given list itself without checking the cap, so it may hold more than maxCount;
     * further adds are then refused until removals bring it below.
     */
    public void setSelectedImages(ArrayList<Uri> imageUris) {
        selectedImages = imageUris;
        if (callback != null) {
            callback.onSelectionChanged();
        }
    }

    @Override
    public boolean isSelected(Uri imageUri) {
        return selectedImages.contains(imageUri);
    }

    public boolean toggleImage(Uri imageUri) {
        boolean isSelected = false;

        // Removal is tried first, so deselecting never consults the cap or shows its toast. With a
        // cap of 2 and two URIs selected, toggling one of them leaves one selected, while toggling
        // a third shows the toast and returns false.
        if (!selectedImages.remove(imageUri) && !isLimitReached()) {
            selectedImages.add(imageUri);
            isSelected = true;
        }

        // Fires even when a refused add left the list unchanged.
        if (callback != null) {
            callback.onSelectionChanged();
        }

        return isSelected;
    }

    /**
     * Not a pure check: each true result also shows a toast and records an analytics event.
     */
    public boolean isLimitReached() {
        if (selectedImages.size() >= maxCount) {
            Utils.makeResToast(context, getErrorMessageId(), Toast.LENGTH_LONG).show();
            AnalyticsHelper.trackMaxImageStickersReached(maxCount);
            return true;
        }
        return false;
    }

    /**
     * Subclasses can override this to show a different limit message.
     */
    protected int getErrorMessageId() {
        return R.string.error_max_stickers_reached;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
