/*
 * Turns failures into messages for the user. showError classifies a throwable and shows it in a
 * snackbar or an error toast. handleResponse, getErrorText and getServerError report unsuccessful
 * HTTP responses and prefer the server's JSON error text over the status message.
 */
package com.norvenia.neuro.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.utils.Utils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ErrorHandler {

    public static void showError(Context context, Throwable e) {
        showError(context, e, null, null, false);
    }

    public static void showError(Context context, Throwable e, View view) {
        showError(context, e, view, null, false);
    }

    /**
     * The error is logged before the null checks, so it is recorded even when nothing can be
     * shown.
     */
    public static void showError(final Context context, Throwable e, View snackbarAnchorView, View.OnClickListener retry, boolean feed) {
        Log.e("Error", "", e);

        if (context == null || e == null) {
            return;
        }

        String message = null;

        // && binds tighter than ||, so every IOException counts as a connection problem, but a
        // FacebookException does only with that exact message; the feed flag selects the refresh
        // wording.
        if (e instanceof IllegalServerAnswer) {
            message = "Illegal server answer";
        } else if (e instanceof IOException
                || e instanceof FacebookException
                && "net::ERR_INTERNET_DISCONNECTED".equals(e.getMessage())) {
            message = context.getString(feed ? R.string.mixes_error_refresh_content : R.string.no_connection);
        } else {
            message = "Error: " + e.getMessage();
        }

        // With an anchor, the snackbar stays until dismissed and replaces the toast; a retry
        // listener adds a coloured action button.
        if (snackbarAnchorView != null) {
            Snackbar sb = Snackbar.make(snackbarAnchorView, message, Snackbar.LENGTH_INDEFINITE);
            if (retry != null) {
                sb.setAction(R.string.mixes_error_retry, retry);

                sb.setActionTextColor(ContextCompat.getColor(context, R.color.about_link));
            }

            sb.show();
            return;
        }

        Utils.showToastText(context, message, Utils.ToastType.ERROR);
    }

    /**
     * Returns response.isSuccessful(); the toast appears only on failure and only when a context
     * is given.
     */
    public static boolean handleResponse(final Context context, Response<?> response) {
        boolean isOk = response.isSuccessful();
        if (!isOk && context != null) {
            Utils.showToastText(context, getErrorText(response), Utils.ToastType.ERROR);
        }
        return isOk;
    }

    public static String getErrorText(Response<?> response) {
        String serverError = getServerError(response);
        // For a 404 without a server message this gives, for example, "404 Not Found"; a server
        // error text replaces the status message.
        String error = response.code() + " " + (Utils.isEmptyText(serverError) ? response.message() : serverError);

        Log.e("Error", error);
        return error;
    }

    /**
     * Expects an error body such as {"error": "..."}; a missing body, invalid JSON, a missing key
     * or a read failure all yield null.
     */
    public static String getServerError(Response<?> response) {
        String result = null;
        try {
            ResponseBody rb = response.errorBody();
            if (rb != null) {
                String error = rb.string();
                JsonObject json = new JsonParser().parse(error).getAsJsonObject();
                result = json.get("error").getAsString();
            }
        } catch (Throwable ignored) {
        }
        return result;
    }
}
