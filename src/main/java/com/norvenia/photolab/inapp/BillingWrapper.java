package com.norvenia.photolab.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

/**
 * The app's side of the store's in-app billing (API 3): binds the store's billing service, reads
 * whether the pro version was bought and starts its purchase. The answer is kept in the
 * preferences "billing", so the pro checks work without the service.
 */
public class BillingWrapper {
    private static final String logTag = Utils.getClassTag(BillingWrapper.class);

    private static final String SKU_PRO = "pro_version";
    private static final String PREFS_NAME = "billing";
    private static final String KEY_PURCHASED = "purchased";
    private static final int REQUEST_PURCHASE = 10001;
    private static final int API_VERSION = 3;

    /** The pro version is bought, as the last check found. */
    public static volatile boolean purchased;
    /** A purchase is under way. */
    public static volatile boolean busy;

    private static volatile BillingWrapper instance;

    private final Context context;
    private IInAppBillingService service;
    private boolean bound;
    private boolean checkOnConnect;
    private boolean purchaseOnConnect;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
            checkPurchases(checkOnConnect, purchaseOnConnect);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public BillingWrapper(Context context) {
        this.context = context;
    }

    public static BillingWrapper getInstance(Context context) {
        BillingWrapper local = instance;
        if (local == null) {
            synchronized (BillingWrapper.class) {
                local = instance;
                if (local == null) {
                    instance = local = new BillingWrapper(context.getApplicationContext());
                }
            }
        }
        return local;
    }

    /**
     * Binds the billing service; once bound, checks the purchases and/or starts the purchase.
     */
    public void init(boolean checkPurchases, boolean launchPurchase) {
        checkOnConnect = checkPurchases;
        purchaseOnConnect = launchPurchase;
        if (service != null) {
            checkPurchases(checkPurchases, launchPurchase);
            return;
        }
        if (launchPurchase) {
            busy = true;
        }
        try {
            bound = context.bindService(getServiceIntent(), connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(logTag, "Billing service bind failed", e);
            bound = false;
        }
        if (!bound) {
            busy = false;
        }
    }

    /**
     * Checks the purchases now when the service is bound, else binds it first.
     */
    public void checkPurchases(boolean checkPurchases, boolean launchPurchase) {
        if (service == null) {
            init(checkPurchases, launchPurchase);
        } else {
            if (checkPurchases) {
                queryPurchases();
            }
            if (launchPurchase) {
                launchPurchase();
            }
        }
    }

    private void queryPurchases() {
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
            if (owned == null || owned.getInt("RESPONSE_CODE", -1) != 0) {
                return;
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            setPurchased(context, skus != null && skus.contains(SKU_PRO));
        } catch (RuntimeException e) {
            Log.w(logTag, "Billing purchases query failed", e);
        }
    }

    private static void setPurchased(Context context, boolean value) {
        boolean changed = value != isPurchased(context);
        purchased = value;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PURCHASED, value)
                .apply();
        if (changed) {
            DbHelper.notifyChanges(context.getContentResolver());
        }
    }

    /**
     * Starts the store's purchase screen for the pro version; without one the purchase ends
     * unpurchased.
     */
    public void launchPurchase() {
        if (service == null) {
            init(false, true);
            return;
        }
        busy = true;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), SKU_PRO, "inapp", null);
            PendingIntent pendingIntent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
            if (buy != null && buy.getInt("RESPONSE_CODE", -1) == 0 && pendingIntent != null
                    && context instanceof Activity) {
                ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            Log.w(logTag, "Billing purchase failed", e);
        }
        busy = false;
    }

    /**
     * Takes the result of the purchase screen; true when it was that result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        busy = false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0
                && service != null) {
            queryPurchases();
        }
        return true;
    }

    public void release() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        service = null;
    }

    private static Intent getServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Whether the store's billing service is on the device.
     */
    public static boolean isAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(getServiceIntent(), 0).isEmpty();
    }

    public static boolean isPurchased(Context context) {
        return purchased || context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PURCHASED, false);
    }

    /**
     * The user has the pro version: it was bought in the app.
     */
    public static boolean isPro(Context context) {
        return isPurchased(context);
    }
}
