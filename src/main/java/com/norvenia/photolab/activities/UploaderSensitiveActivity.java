/*
 * Tags an activity with a numeric session id and shows only the upload errors posted for that id.
 * The id is read from saved state on recreation, otherwise from the launching intent's
 * "session_id" extra, otherwise from a fresh BaseEvent id, and it is written back on every state
 * save so it survives recreation. Error events arrive as sticky EventBus events on the main
 * thread.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.utils.ErrorLocalization;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UploaderSensitiveActivity extends ToolbarActivity {
    private double sessionId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionId = savedInstanceState != null ?
                savedInstanceState.getDouble("session_id") :
                getIntent().getDoubleExtra("session_id", BaseEvent.newSessionId());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(UploaderError event) {
        if (event.getSessionId() == sessionId) {
            ErrorLocalization.showError(this, "UploadReceiver", event.error);
            // Removing the sticky event keeps it from being delivered again; CropNRotateActivity
            // instances also close once the error is shown.
            EventBus.getDefault().removeStickyEvent(UploaderError.class);
            if (this instanceof CropNRotateActivity) {
                finish();
            }
        }
    }

    public double getSessionId() {
        return sessionId;
    }

    public double renewSessionId() {
        return (sessionId = BaseEvent.newSessionId());
    }
}
