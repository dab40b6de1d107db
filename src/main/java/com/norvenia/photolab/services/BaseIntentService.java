package com.norvenia.photolab.services;

import android.app.IntentService;

/**
 * Base of the app's intent services: one intent at a time on a worker thread named after the
 * service.
 */
public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }
}
