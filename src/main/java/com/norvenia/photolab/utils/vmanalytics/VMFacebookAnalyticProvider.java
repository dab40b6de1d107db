/*
 * Sends routed analytics events to the Facebook SDK's AppEventsLogger from a singleton provider.
 * Each event's own params become string entries of a Bundle logged under the event name. Common
 * params and the immediately and important flags are not passed on, and any failure is logged
 * rather than thrown.
 */
package com.norvenia.photolab.utils.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

public class VMFacebookAnalyticProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {
	@SuppressLint("StaticFieldLeak")
	private static volatile VMFacebookAnalyticProvider instance;

	private Context context;

	private VMFacebookAnalyticProvider(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance lazily with double-checked locking, and on every call swaps in the
	 * given context so the latest one is used.
	 */
	public static VMFacebookAnalyticProvider getInstance(Context context) {
		VMFacebookAnalyticProvider localInstance = VMFacebookAnalyticProvider.instance;
		if (localInstance == null) {
			synchronized (VMFacebookAnalyticProvider.class) {
				localInstance = VMFacebookAnalyticProvider.instance;
				if (localInstance == null) {
					VMFacebookAnalyticProvider.instance = localInstance = new VMFacebookAnalyticProvider(context);
				}
			}
		}

		localInstance.context = context;
		return localInstance;
	}

	@Override
	public void send(IVMAnalyticProvider.VMEvent event, final boolean immediately) {
		Log.d("FbAnalyticProvider", "sending event " + event.toString());

		try {
			Bundle bundle = new Bundle();

			for (VMAnalyticManager.Param p : event.params) {
				bundle.putString(p.key, p.value);
			}

			// A new logger is created for each event from the current context.
			AppEventsLogger logger = AppEventsLogger.newLogger(context);
			logger.logEvent(event.name, bundle);
		} catch (Throwable e) {
            Log.e("FbAnalyticProvider", "error sending Facebook analytics event", e);
		}
	}
}
