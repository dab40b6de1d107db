package com.norvenia.stickers.models;

import android.net.Uri;

/**
 * The host of the image grids: keeps the picked images and, where a grid has a camera cell, takes
 * a photo.
 */
public interface ImageSelector {
    Uri CAMERA_URI = Uri.parse("camera://capture");

    boolean isCameraLaunched();

    void launchCamera();

    /**
     * The image was tapped in a grid.
     *
     * @return true if it is now selected
     */
    boolean onImageSelected(Uri uri);

    boolean isSelected(Uri uri);
}
