/*
 * Turns a Throwable into a localized, user-facing message and shows it as an error toast after
 * logging it. getErrorMessage first unwraps one layer of a plain RuntimeException or
 * ExecutionException. It then walks an ordered chain of instanceof checks from specific to
 * general, each mapped to a string resource. Anything unmatched gets a generic message that
 * carries the exception text.
 */
package com.norvenia.photolab.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.emoselfie.R;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.exceptions.CameraAppNotFoundException;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.exceptions.GalleryAppNotFoundException;
import com.norvenia.neuro.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.InvalidImageException;
import com.norvenia.photolab.exceptions.LicenceException;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.inapp.BillingWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class ErrorLocalization {

    private static String getErrorMessage(Context context, Throwable t) {
        // Uses an exact class match, not instanceof, so only bare wrappers are unwrapped, and only
        // one level deep. Subclasses keep their own branch. If the wrapper has no cause, t becomes
        // null and ends in the unknown branch.
        if (t != null && (t.getClass() == RuntimeException.class || t.getClass() == ExecutionException.class)) {
            t = t.getCause();
        }

        Resources res = context.getResources();
        String message;

        // The subtypes are tested before the general IOException fallback. Moving that fallback
        // earlier would hide their specific messages.
        if (t instanceof IOException) {
            if (t instanceof ExternalStorageAbsent) {
                message = res.getString(R.string.error_io_absent_external);
            } else if (t instanceof CouldNotOpenImageException) {
                message = res.getString(R.string.error_io_could_not_open_photo);
            } else if (t instanceof InvalidImageException) {
                message = res.getString(R.string.error_no_image);
            } else if (t instanceof FileNotFoundException) {
                message = res.getString(R.string.error_io_could_not_open_photo);
            } else {
                // An IOException with a null or empty message still fills the format argument,
                // with "0" in its place.
                String msg = t.getMessage();
                message = res.getString(R.string.error_io, TextUtils.isEmpty(msg) ? "0" : msg);
            }
        } else if (t instanceof ActivityNotFoundException) {
            if (t instanceof GalleryAppNotFoundException) {
                message = res.getString(R.string.error_gallery_app_not_found);
            } else if (t instanceof CameraAppNotFoundException) {
                message = res.getString(R.string.error_camera_app_not_found);
            } else {
                message = res.getString(R.string.error_activity_not_found);
            }
        } else if (t instanceof NoPhotoUploadedException) {
            message = res.getString(R.string.error_no_photo_uploaded);
        } else if (t instanceof NoFace) {
            message = res.getString(R.string.error_opeapi_no_face);
        } else if (t instanceof OpeApiException) {
            message = t.getMessage();
        } else if ((t instanceof OutOfMemoryError) || (t instanceof IllegalServerAnswer)) {
            message = res.getString(R.string.error_can_not_process_now);
        } else if (t instanceof XmlPullParserException) {
            message = res.getString(R.string.no_connection);
        } else if (BillingWrapper.isPro(context) && BuildConfig.MARKET == Market.Play && t instanceof LicenceException) {
            message = res.getString(R.string.error_licence);
        } else {
            // Only unmatched errors get their stack trace printed. t is null here when null was
            // passed in or when a bare wrapper had no cause.
            if (t != null) {
                t.printStackTrace();
            }
            message = res.getString(R.string.error_unknown, t == null ? "null" : t.getMessage());
        }

        return message;
    }

    /**
     * Logs the full throwable under the caller's tag before mapping it, so the log keeps causes
     * that the toast text may drop.
     */
    public static void showError(Context context, String tag, Throwable t) {
        Log.e(tag, "error", t);
        Utils.showToastText(context, getErrorMessage(context, t), Utils.ToastType.ERROR);
    }
}
