/*
 * getAccountOptions returns null for any context, so no account options bundle is ever supplied.
 */
package com.norvenia.photolab.sync;

import android.content.Context;
import android.os.Bundle;

import com.norvenia.photolab.utils.Utils;

public class SyncAccountCreator {
    public static final String logTag = Utils.getClassTag(SyncAccountCreator.class);

    public static Bundle getAccountOptions(Context context) {
        return null;
    }
}
