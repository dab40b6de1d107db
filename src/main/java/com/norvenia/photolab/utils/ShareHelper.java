package com.norvenia.photolab.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which share targets get an animated result as video, and which share entries are left out of
 * the preferred ones.
 */
public class ShareHelper {

    // Apps that do not play a shared GIF: an animated result goes to them as MP4
    private static final Set<String> VIDEO_TARGETS = new HashSet<>(Arrays.asList(
            "com.instagram.android",
            "com.facebook.katana",
            "com.whatsapp",
            "com.viber.voip"
    ));

    // Secondary share entries of the Facebook app (groups, stories), not its main composer
    private static final Set<String> IGNORED_ACTIVITIES = new HashSet<>(Arrays.asList(
            "com.facebook.composer.shareintent.ShareToGroupsAlias",
            "com.facebook.composer.shareintent.AddToStoryAlias"
    ));

    public static boolean isVideoTarget(String packageName) {
        return VIDEO_TARGETS.contains(packageName);
    }

    public static boolean isIgnoredActivity(String activityName) {
        return activityName != null && IGNORED_ACTIVITIES.contains(activityName);
    }
}
