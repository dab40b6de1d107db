/*
 * Keeps the last chosen sticker group name and the last sticker event as strings in the private
 * SharedPreferences file user_data. apply() commits to memory at once and writes to disk in the
 * background. Reads fall back to popular and to null.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentData {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    public static void setLastStickerGroupName(Context context, String value) {
        getPrefs(context).edit().putString("KEY_LAST_STICKER_GROUP_NAME_NEW", value).apply();
    }

    public static String getLastStickerGroupName(Context context) {
        return getPrefs(context) == null ? "popular" : getPrefs(context).getString("KEY_LAST_STICKER_GROUP_NAME_NEW", "popular");
    }

    public static void setLastStickerEvent(Context context, String value) {
        getPrefs(context).edit().putString("KEY_LAST_STICKER_EVENT", value).apply();
    }

    public static String getLastStickerEvent(Context context) {
        return getPrefs(context) == null ? null : getPrefs(context).getString("KEY_LAST_STICKER_EVENT", null);
    }

}
