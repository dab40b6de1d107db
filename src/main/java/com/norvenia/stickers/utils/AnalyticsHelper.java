/*
 * Static entry points that report user actions for the sticker screens. Activity start and stop go
 * to a StickerAnalyticsTracker supplied by the application context. Every other method sends one
 * named event, with its parameters, to the VMAnalyticManager singleton. The tracker is looked up
 * lazily and cached in a volatile field shared by all callers.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.utils.vmanalytics.EventParams;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager;

public class AnalyticsHelper {

    /**
     * Null until an application context that implements TrackerProvider has supplied a tracker.
     */
    private static volatile StickerAnalyticsTracker tracker;

    /**
     * Reads the field once into a local so a concurrent write cannot change the value midway. With
     * a null context, or an application that is not a TrackerProvider, nothing is cached and NOOP
     * is returned, so later calls try the lookup again. Concurrent first calls may each ask the
     * provider, and the last write wins.
     */
    private static StickerAnalyticsTracker getTracker(Context context) {
        StickerAnalyticsTracker tr = tracker;
        if (tr == null && context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof StickerAnalyticsTracker.TrackerProvider) {
                tr = ((StickerAnalyticsTracker.TrackerProvider) appContext).getTracker();
                tracker = tr;
            }
        }
        // Falling back to NOOP lets the public methods call onStart or onStop without a null
        // check.
        if (tr == null) {
            tr = StickerAnalyticsTracker.NOOP;
        }
        return tr;
    }

    /**
     * Meant to be paired with trackActivityStop on the same activity, since both go to the same
     * cached tracker.
     */
    public static void trackActivityStart(Activity activity) {
        getTracker(activity).onStart(activity);
    }

    public static void trackActivityStop(Activity activity) {
        getTracker(activity).onStop(activity);
    }

    /**
     * The group name is sent as given, under the key "groupName".
     */
    public static void trackStickersGroupBuyClick(String groupName) {
        VMAnalyticManager.getInstance().sendEvent(
                "stickers_group_buy_click",
                EventParams.builder()
                        .putString("groupName", groupName)
                        .build());
    }

    public static void trackInstallPaidUpStickersClick(String groupName) {
        VMAnalyticManager.getInstance().sendEvent(
                "install_paid_up_stickers_click",
                EventParams.builder()
                        .putString("groupName", groupName)
                        .build());
    }

    public static void trackStickersGroupInstallClick(String groupName) {
        VMAnalyticManager.getInstance().sendEvent(
                "stickers_group_install_click",
                EventParams.builder()
                        .putString("groupName", groupName)
                        .build());
    }

    /**
     * This event carries the app id suffix instead of a group name.
     */
    public static void trackStickersGroupInstalled(String appIdSuffix) {
        VMAnalyticManager.getInstance().sendEvent(
                "stickers_group_installed",
                EventParams.builder()
                        .putString("appIdSuffix", appIdSuffix)
                        .build());
    }

    public static void trackStickerAdded(Uri stickerUri) {
        VMAnalyticManager.getInstance().sendEvent(
                "sticker_added",
                EventParams.builder()
                        .putString("host", stickerUri.getHost())
                        .putString("lastPathSegment", stickerUri.getLastPathSegment())
                        .build());
    }

    /**
     * The boolean is sent as the string "accept" or "skip", not as a boolean parameter.
     */
    public static void trackStickersGroupDownloadPrompt(String groupName, boolean downloadAccepted) {
        VMAnalyticManager.getInstance().sendEvent(
                "stickers_group_download_prompt",
                EventParams.builder()
                        .putString("groupName", groupName)
                        .putString("accept", downloadAccepted ? "accept" : "skip")
                        .build());
    }

    /**
     * The font id is sent plus one: font id 0 is reported as id 1.
     */
    public static void trackClickTextFont(int fontId) {
        VMAnalyticManager.getInstance().sendEvent(
                "click_text_font",
                EventParams.builder()
                        .putInt("id", fontId + 1)
                        .build());
    }

    /**
     * The zero-based position is sent plus one, like the font id: position 0 is reported as id 1.
     */
    public static void trackClickTextStyle(int stylePosition) {
        VMAnalyticManager.getInstance().sendEvent(
                "click_text_style",
                EventParams.builder()
                        .putInt("id", stylePosition + 1)
                        .build());
    }

    /**
     * Unlike the other events, the fatal flag goes out as a real boolean parameter.
     */
    public static void trackException(String description, boolean fatal) {
        VMAnalyticManager.getInstance().sendEvent(
                "exception",
                EventParams.builder()
                        .putString("description", description)
                        .putBoolean("fatal", fatal)
                        .build());
    }

    /**
     * Sends the same host and last path segment as trackStickerAdded, so added and deleted events
     * for one sticker can be matched.
     */
    public static void trackStickerDeleted(Uri stickerUri) {
        VMAnalyticManager.getInstance().sendEvent(
                "sticker_deleted",
                EventParams.builder()
                        .putString("host", stickerUri.getHost())
                        .putString("lastPathSegment", stickerUri.getLastPathSegment())
                        .build());
    }

    /**
     * Uses the same URI fields as trackStickerDeleted, under its own event name.
     */
    public static void trackStickerFalseRemoval(Uri stickerUri) {
        VMAnalyticManager.getInstance().sendEvent(
                "sticker_false_removal",
                EventParams.builder()
                        .putString("host", stickerUri.getHost())
                        .putString("lastPathSegment", stickerUri.getLastPathSegment())
                        .build());
    }

    public static void trackStickersGroupSelected(String groupName) {
        VMAnalyticManager.getInstance().sendEvent(
                "stickers_group_selected",
                EventParams.builder()
                        .putString("groupName", groupName)
                        .build());
    }

    /**
     * The limit is sent under the key "mMaxImages".
     */
    public static void trackMaxImageStickersReached(int maxImages) {
        VMAnalyticManager.getInstance().sendEvent(
                "max_image_stickers_reached",
                EventParams.builder()
                        .putInt("mMaxImages", maxImages)
                        .build());
    }

    /**
     * pixels is passed through as a string, and the duration is sent as a long in milliseconds.
     */
    public static void trackProcessingTime(String pixels, long timeMs) {
        VMAnalyticManager.getInstance().sendEvent(
                "processing_time",
                EventParams.builder()
                        .putString("pixels", pixels)
                        .putLong("time", timeMs)
                        .build());
    }

    /**
     * The page name and the number of swipes are sent together in one page_opened event.
     */
    public static void pageOpened(String pageName, int swipesCount) {
        VMAnalyticManager.getInstance().sendEvent(
                "page_opened",
                EventParams.builder()
                        .putString("pageName", pageName)
                        .putInt("swipesCount", swipesCount)
                        .build());
    }

    /**
     * Sends only templateLegacyId with the text_add_closed event.
     */
    public static void trackTextAddClosed(String templateLegacyId, int stickersCount) {
        VMAnalyticManager.getInstance().sendEvent(
                "text_add_closed",
                EventParams.builder()
                        .putString("templateLegacyId", templateLegacyId)
                        .build());
    }
}
