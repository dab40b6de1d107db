package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;

import com.norvenia.photolab.inapp.BillingWrapper;

/**
 * The switches of the sticker part. Paid groups (their local download, the pro pack and the pro
 * groups counted as loaded) are open only when the pro version is bought through the billing
 * wrapper; free stickers are always downloaded into and read from the local cache.
 */
public class StickSettings {
    private static Context appContext;
    private static BillingWrapper billingWrapper;

    public static void init(Context context, BillingWrapper wrapper) {
        appContext = context.getApplicationContext();
        billingWrapper = wrapper;
    }

    private static boolean isPro(Context context) {
        Context c = context != null ? context : appContext;
        return c != null && BillingWrapper.isPro(c);
    }

    /**
     * Paid groups are downloaded in the app (otherwise their add-on package is opened in the
     * store).
     */
    public static boolean isPaidEnabled(Context context) {
        return isPro(context);
    }

    /**
     * Paid groups count as bought.
     */
    public static boolean isPaidUpEnabled(Context context) {
        return isPro(context);
    }

    /**
     * Stickers of the pro pack are read from its package.
     */
    public static boolean isRemoteEnabled(Context context) {
        return isPro(context);
    }

    public static boolean isLocalCacheEnabled(Context context) {
        return true;
    }

    public static boolean isDownloadAllowed(Context context) {
        return true;
    }

    /**
     * A pro group is offered through the pro pack package until the pro version is bought.
     */
    public static boolean useProPack(Activity activity) {
        return !isPro(activity);
    }
}
