package com.norvenia.stickers.service;

import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;

/**
 * Progress, result and failure of a collage render (see ResultProcessorService.renderResult).
 */
public interface ProgressCallback {
    void onProgress(Collage collage, int progress);

    void onComplete(Collage collage, String path, ExifData exifData);

    void onError(Collage collage, Throwable error);
}
