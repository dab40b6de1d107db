/*
 * Shows the about screen: it fills in the version line, wires the feedback button to an email
 * composer, sets fonts, and hides a debug menu behind repeated multi-finger taps on one view. The
 * debug menu either toggles the SyncConfigService test-URL flag or copies the Firebase messaging
 * token to the clipboard. The touch listener keeps its own tap counter and timestamp, so the count
 * belongs to this activity instance and is lost when the activity is recreated.
 */
package com.norvenia.emoselfie;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class AboutActivity extends ToolbarActivity {
    public static final String TAG3 = Utils.getClassTag(AboutActivity.class);

    /**
     * A plain explicit intent with no extras, which callers start themselves.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected int getBaseContentLayoutRes() {
        return R.layout.about;
    }

    /**
     * Delegates to the static openFollowLink of the photolab AboutActivity, passing this activity
     * and the clicked view; nothing else is handled here.
     */
    public void onClick(View view) {
        com.norvenia.photolab.activities.AboutActivity.openFollowLink(this, view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // The literal has no space, so indexOf returns -1 and versionName is the whole "1.0.2". A
        // string with a space would keep only the part before it.
        int space = "1.0.2".indexOf(' ');
        // versionName and 97 fill the two format arguments of about_version.
        String versionName = -1 == space ? "1.0.2" : "1.0.2".substring(0, space);
        ((TextView) findViewById(R.id.version)).setText(res.getString(R.string.about_version, versionName, 97));

        Button leaveFeedback = (Button) findViewById(R.id.leave_feedback);
        leaveFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app handles mailto, startActivity throws. The catch logs it and tells the
                // user with a toast.
                try {
                    // ACTION_SENDTO with a mailto URI offers only apps that handle mail. Only the
                    // subject is set, and the body is left empty.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@mail.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Emolfi for Android feedback");
                    startActivity(emailIntent);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Utils.showToast(AboutActivity.this, R.string.error_activity_not_found, Utils.ToastType.ERROR);
                }
            }
        });

        ((TextView) findViewById(R.id.app_name)).setTypeface(AssetTypefaceManager.getRobotoMedium(this));
        leaveFeedback.setTypeface(AssetTypefaceManager.getRobotoMedium(this));

        // Hidden debug menu, opened by repeated multi-finger taps
        findViewById(R.id.easterEgg).setOnTouchListener(new View.OnTouchListener() {
            // Counts qualifying taps since the last reset.
            int tapCount;
            // Uptime in milliseconds of the last counted tap; it is set to 0 once the menu opens.
            long lastTapTime;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e != null) {
                    int action = e.getAction() & MotionEvent.ACTION_MASK;
                    // Only presses made while two or more pointers are on screen count. Moves and
                    // releases are ignored.
                    if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                            && e.getPointerCount() > 1) {
                        // A gap of more than 5000 ms since the last counted tap restarts the
                        // count, so the taps must come in a burst.
                        if (5000 < SystemClock.uptimeMillis() - lastTapTime) {
                            tapCount = 0;
                        }

                        // Taps 1 to 9 raise tapCount to 9, so the tenth qualifying tap in the
                        // burst takes this branch and opens the menu.
                        if (tapCount >= 9) {
                            // tapCount is not cleared here. Zeroing the time makes the next tap's
                            // gap exceed 5000 ms once uptime is past five seconds, which restarts
                            // the count.
                            lastTapTime = 0;

                            // A dialog needs a live activity window, so nothing is shown while the
                            // activity is being torn down.
                            if (!Utils.isActivityDestroyed(AboutActivity.this)) {
                                final Context appContext = getApplicationContext();
                                // The flag is read once, when the dialog is built. Item 0 is
                                // labelled from this snapshot and stores its opposite.
                                final boolean useTestUrl = SyncConfigService.getUseTestUrl(appContext);
                                String[] items = {useTestUrl ? "Config: test" : "Config: prod", "Copy token"};
                                AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this).setItems(items, new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                SyncConfigService.setUseTestUrl(appContext, !useTestUrl);
                                                break;
                                            case 1:
                                                try {
                                                    // Any failure, including from getToken or the
                                                    // clipboard service, is caught and its message shown
                                                    // as an error toast.
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context
                                                            .CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText("PhotoLab FMC token", FirebaseInstanceId
                                                            .getInstance().getToken());
                                                    clipboard.setPrimaryClip(clip);
                                                    Utils.showToastText(AboutActivity.this, "Token has been copied to clipboard", Utils
                                                            .ToastType.MESSAGE);
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                    Utils.showToastText(AboutActivity.this, throwable.getLocalizedMessage(), Utils
                                                            .ToastType.ERROR);
                                                }
                                                break;
                                        }
                                        // Both choices close the dialog afterwards, and an index
                                        // outside the two items only closes it.
                                        dialog.dismiss();
                                    }
                                }).create();
                                // A tap outside does not cancel the menu, so only a choice or the
                                // back key closes it.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        } else {
                            tapCount++;
                            lastTapTime = SystemClock.uptimeMillis();
                        }
                    }
                }
                // Every event is consumed, so this view gets no further touch handling such as
                // clicks.
                return true;
            }
        });
    }
}
