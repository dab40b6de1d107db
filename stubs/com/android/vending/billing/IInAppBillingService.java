// Stand-in for the store's in-app billing service interface (not available here): billing answers, nothing is ever purchased, and a purchase ends unpurchased.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    abstract class Stub {
        /**
         * The service behind the binder: here always the unpaid stand-in.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return 0;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 0);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new java.util.ArrayList<String>());
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new java.util.ArrayList<String>());
                    return bundle;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle bundle = new Bundle();
                    // BILLING_RESPONSE_RESULT_USER_CANCELED: no purchase is made.
                    bundle.putInt("RESPONSE_CODE", 1);
                    return bundle;
                }
            };
        }
    }
}
