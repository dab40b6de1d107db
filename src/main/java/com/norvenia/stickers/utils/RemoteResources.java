/*
 * Maps sticker URIs to drawable resources inside separately installed group packages and checks
 * whether those packages exist. A static cache, filled through putGroupCache, maps the URI host
 * (the image name) to a group name. getResourceUri combines that group with the URI's last path
 * segment into an android.resource URI. Installation checks ask the PackageManager. openGroup
 * delegates to the application's StickerMarket for the group's package.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.norvenia.stickers.models.StickersGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Stickers live in separately installed packages named com.norvenia.stickers_group.<group>. URIs
 * point into those packages' drawable resources.
 */
public class RemoteResources {
    private static String groupPackageName(String groupName) {
        return "com.norvenia.stickers_group." + groupName;
    }

    private static HashMap<String, String> groupCache;

    /**
     * Copies the entries into the class's own map, replacing all previous ones. Later changes to
     * the argument map do not show here.
     */
    public static void putGroupCache(HashMap<String, String> groupCache) {

        if (RemoteResources.groupCache == null) {
            RemoteResources.groupCache = new HashMap<>();
        } else {
            RemoteResources.groupCache.clear();
        }

        RemoteResources.groupCache.putAll(groupCache);
    }

    public static String lookupGroupName(Context context, String imageName) {
        // Every lookup returns null before the first putGroupCache call. The empty map created
        // here is cleared and refilled by the next put.
        if (groupCache == null) {
            groupCache = new HashMap<>();
            return null;
        } else {
            return groupCache.get(imageName);
        }
    }

    private static String getGroupFromUri(Context context, Uri uri) {
        return lookupGroupName(context, uri.getHost());
    }

    public static Uri getResourceUri(Context context, Uri uri) {
        String groupName = getGroupFromUri(context, uri);

        String imageName = uri.getLastPathSegment();

        return buildResourceUri(groupName, imageName);
    }

    public static Uri getProPackUri(Uri uri) {
        String imageName = uri.getLastPathSegment();

        return buildResourceUri("pro_pack", imageName);
    }

    private static Uri buildResourceUri(String groupName, String imageName) {
        String resourceName = normalizeGroupName(imageName);
        String packageName = groupPackageName(groupName);

        return Uri.parse(String.format(Locale.US, ContentResolver.SCHEME_ANDROID_RESOURCE +"://%s/drawable/%s", packageName, resourceName));
    }

    public static boolean isGroupInstalledForUri(Context context, Uri uri) {
        return isGroupInstalled(context, getGroupFromUri(context, uri));
    }

    public static boolean isGroupInstalled(Context context, String groupName) {
        String packageName = groupPackageName(groupName);
        return isPackageInstalled(context.getPackageManager(), packageName);
    }

    public static boolean isProPackGroup(Context context, String groupName) {
        return hasGroupResource(context, "pro_pack", groupName);
    }

    public static boolean hasGroupResource(Context context, String resGroupName, String groupName) {
        final String packageName = groupPackageName(resGroupName);
        PackageManager packageManager = context.getPackageManager();
        if (isPackageInstalled(packageManager, packageName)) {
            try {
                Resources resources = packageManager.getResourcesForApplication(packageName);
                // getIdentifier gives 0 when the package has no groups array. getStringArray then
                // throws, and the catch returns false, as it does for any failure loading the
                // package's resources.
                int groupsArrayId = resources.getIdentifier("groups", "array", packageName);
                String[] groupsArray = resources.getStringArray(groupsArrayId);
                return Arrays.asList(groupsArray).contains(groupName);
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public static String normalizeGroupName(String groupName) {
        // Hyphens, spaces and ampersands become underscores. Locale.US keeps lowercasing the same
        // whatever the device language, so Cats & Dogs becomes cats___dogs.
        return groupName.replaceAll("[- &]", "_").toLowerCase(Locale.US);
    }

    public static void openGroup(Activity activity, StickersGroup group) {
        // Pro groups go to the shared pro_pack package when the setting enables it. Otherwise each
        // group opens its own package.
        String groupName = group.isPro && StickSettings.useProPack(activity) ? "pro_pack" : group.getName();
        String groupPackageName = groupPackageName(groupName);

        // The application object must implement StickerMarket, and any other application type
        // fails here with a RuntimeException.
        if (activity.getApplication() instanceof StickerMarket) {
            activity.startActivity(((StickerMarket) activity.getApplication()).getMarketIntent(activity, groupPackageName));
        } else {
            throw new RuntimeException("Application must implement StickerMarket interface");
        }
    }
}
