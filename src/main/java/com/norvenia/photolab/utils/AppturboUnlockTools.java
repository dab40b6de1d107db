/*
 * Reports whether a particular promo app is installed, decides this once per process and remembers
 * the answer across launches. The first call ever scans the installed packages and writes the
 * inverse of the answer to the "firstrun" preferences. Later launches read that flag instead of
 * scanning again. Within a process the answer is held in a volatile field behind double-checked
 * locking.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AppturboUnlockTools {

    /**
     * Null until the first call finishes. It is volatile so a thread that skips the lock sees a
     * fully set value.
     */
    private static volatile Boolean cachedResult;

    public static boolean isAppturboInstall(Context context) {
        Boolean result = cachedResult;
        if (result == null) {
            synchronized (AppturboUnlockTools.class) {
                result = cachedResult;
                if (result == null) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("firstrun",
                            Context.MODE_PRIVATE);

                    // The flag is stored inverted, so false means the app was found. For example,
                    // a first run that finds the package writes false, and the next launch reads
                    // false and returns true.
                    if (sharedPreferences.contains("appturbo")) {
                        if (sharedPreferences.contains("appturbo") && !sharedPreferences.getBoolean("appturbo", true)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        cachedResult = result;
                    } else {
                        // Stays false when the package manager is null, its list is null or the
                        // package is absent.
                        result = false;
                        PackageManager pm = context.getPackageManager();
                        if (pm != null) {
                            List<PackageInfo> list = pm.getInstalledPackages(0);
                            if (list != null) {
                                for (PackageInfo i : list) {
                                    if (i != null && "com.yandex.retail.promoapp".equalsIgnoreCase(i.packageName)) {
                                        result = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // apply() writes in the background, and cachedResult answers every later
                        // call in this process meanwhile.
                        sharedPreferences.edit().putBoolean("appturbo", !result).apply();
                        cachedResult = result;
                    }
                }
            }
        }

        return result;
    }
}
