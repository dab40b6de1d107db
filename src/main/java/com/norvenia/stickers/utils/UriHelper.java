package com.norvenia.stickers.utils;

import com.norvenia.photolab.BuildConfig;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UriHelper {
    public static final Uri defaultUri = Uri.parse("blurred_collage://default");

    public static Uri buildStickerUri(String group, String name) {
        return Uri.parse("sticker://" + group + "/" + name);
    }

    public static boolean isStickerUri(Uri uri) {
        return uri != null && "sticker".equals(uri.getScheme());
    }

    public static boolean isColorUri(Uri uri) {
        return uri != null && "color".equals(uri.getScheme());
    }

    public static boolean isPatternsUri(Uri uri) {
        return uri != null && "patterns".equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    /**
     * Only sticker URIs are rewritten; any other scheme, or null, comes back unchanged. The
     * branches are tried in order and the first match wins, so a special group never reaches
     * RemoteResources, and a sticker that matches no branch is also returned as is.
     */
    public static Uri resolveUri(Context context, Uri uri) {
        if (isStickerUri(uri)) {
            if (isSpecialUri(uri)) {
                uri = getFullAssetUri(uri);
            } else if (RemoteResources.isGroupInstalledForUri(context, uri)) {
                uri = RemoteResources.getResourceUri(context, uri);
            } else if (StickSettings.isRemoteEnabled(context) && RemoteResources.isProPackGroup(context, uri.getHost())) {
                uri = RemoteResources.getProPackUri(uri);
            } else if (StickSettings.isLocalCacheEnabled(context)) {
                // The file URI is returned whether or not the file exists yet.
                uri = Uri.fromFile(getStickerFile(context, uri));
            }
        }

        return uri;
    }

    public static Uri getPreviewUri(Context context, Uri uri) {
        // Any URI that is not special is mapped to the preview file path, whatever its scheme.
        return isSpecialUri(uri) ? getPreviewAssetUri(uri) : Uri.fromFile(getPreviewFile(context, uri));
    }

    public static boolean isSpecialHost(String host) {
        return "popular".equals(host) || "watermark".equals(host);
    }

    public static boolean isSpecialUri(Uri uri) {
        return uri != null && isSpecialHost(uri.getHost());
    }

    private static Uri getPreviewAssetUri(Uri uri) {
        return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/preview/" + uri.getLastPathSegment() + ".png");
    }

    public static Uri getFullAssetUri(Uri uri) {
        return Uri.parse("file:///android_asset/sticker/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png");
    }

    public static File getStickerDir(Context context, String group, boolean isPreview) {
        File dir = new File(Utils.getAppFilesDir(context, isPreview ? "sticker_preview" : "sticker"), group);
        // The directory is created as a side effect of every path lookup, including the count
        // checks, so callers can write into the returned directory at once.
        dir.mkdirs();
        return dir;
    }

    public static File getStickerFile(Context context, Uri uri) {
        return new File(getStickerDir(context, uri.getHost(), false), uri.getLastPathSegment() + ".png");
    }

    public static File getPreviewFile(Context context, Uri uri) {
        return new File(getStickerDir(context, uri.getHost(), true), uri.getLastPathSegment() + ".png");
    }

    public static boolean isStickerReady(Context context, String group, String id, int expectedCount) {
        // Because && binds tighter than ||, the local cache count is consulted only when all three
        // earlier checks fail, and it counts the full-size directory, not previews; id is used
        // only by hasGroupResource.
        return isSpecialHost(group) ||
                RemoteResources.isGroupInstalled(context, group) ||
                RemoteResources.hasGroupResource(context, id, group) ||
                StickSettings.isLocalCacheEnabled(context) &&
                        checkStickerCount(context, group, expectedCount, false);
    }

    public static boolean hasEnoughStickers(Context context, String group, int expectedCount) {
        // Counts the preview directory rather than the full-size one.
        return checkStickerCount(context, group, expectedCount, true);
    }

    public static boolean checkStickerCount(Context context, String group, int expectedCount, boolean isPreview) {
        boolean result = true;

        // Special groups always pass because their images ship as assets.
        if (!isSpecialHost(group)) {
            File dir = getStickerDir(context, group, isPreview);
            String[] files = null;
            if (dir != null && dir.exists() && dir.isDirectory()) {
                files = dir.list();
            }
            // Every entry in the directory counts, whatever its name or type; with expectedCount
            // 20 and 18 entries the result is false, and a null listing also gives false.
            if (files == null || files.length < expectedCount) {
                result = false;
            }
        }

        return result;
    }

    private static Uri buildCloudUri(Uri uri) {
        // Uses the same host/1000/name.png layout as getFullAssetUri, and the whole address is
        // passed through BuildConfig.server before parsing.
        return Uri.parse(BuildConfig.server("http://cdn.example/stickers/" + uri.getHost() + "/1000/" + uri.getLastPathSegment() + ".png"));
    }

    public static Uri getCloudUri(Uri uri) {
        return buildCloudUri(uri);
    }
}
