/*
 * Builds the About screen. It shows the app version and wires the feedback, more-apps and follow
 * buttons to outside intents. When billing is reported unavailable, it adds a toolbar buy item
 * that hands off to launchProVersion. It keeps its own entry highlighted in the navigation list by
 * rerunning a selector whenever the category data changes, and clicks on that entry only close the
 * drawer. A hidden view counts quick multi-finger taps and then opens a developer dialog that
 * switches servers and edits stored test settings.
 */
package com.norvenia.photolab.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager;

public class AboutActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    public static final String TAG = Utils.getClassTag(AboutActivity.class);

    /**
     * Chooses the portrait-only subclass when the app is locked to portrait, so callers never need
     * to pick the class themselves.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, Utils.isPortraitLocked(context)
                ? AboutActivityPortrait.class
                : AboutActivity.class);
    }

    @Override
    protected int getBaseContentLayoutRes() {
        return R.layout.about;
    }

    /**
     * Sets the title and clears any subtitle left from the shared toolbar. Navigation is attached
     * only when a drawer exists.
     */
    @Override
    protected void setupToolbar() {
        setTitleRes(R.string.about);
        setSubtitleText(null);
        if(drawer != null) {
            setMenuNavigation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        // Keeps only the text before the first space of the version string. Here there is no
        // space, so indexOf gives -1 and the whole string "1.0.2" is used.
        int space = "1.0.2".indexOf(' ');
        // The result is formatted into about_version together with the fixed number 97.
        String pureVersion = -1 == space ? "1.0.2" : "1.0.2".substring(0, space);
        ((TextView) findViewById(R.id.version)).setText(
                resources.getString(R.string.about_version, pureVersion, 97));

        findViewById(R.id.leave_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to start an email app, such as no activity handling the mailto
                // intent, is caught and shown as an error toast instead of crashing.
                try {
                    Intent feedbackIntent = new Intent(
                            Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@mail.example", null));
                    feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Photo Lab for Android feedback");
                    startActivity(feedbackIntent);
                } catch(Throwable e) {
                    e.printStackTrace();
                    Utils.showToast(AboutActivity.this, R.string.error_activity_not_found, Utils.ToastType.ERROR);
                }
            }
        });

        findViewById(R.id.more_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing can open the store page, the error is only printed and the click does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // The buy menu, and this activity as its click listener, are set up only when
        // BillingWrapper reports billing as unavailable.
        if (!BillingWrapper.isAvailable(getApplicationContext())) {
            inflateToolbarMenu(R.menu.main);
            setToolbarMenuItemClickListener(this);
        }

        // Marks the first item of aboutGroup as selected in the group adapter. It returns quietly
        // if the activity is gone or either object is not ready yet.
        final Runnable selector = new Runnable() {
            @Override
            public void run() {
                if (Utils.isActivityDestroyed(AboutActivity.this) || groupAdapter == null || aboutGroup == null) {
                    return;
                }
                groupAdapter.setSelectedPosition(groupAdapter.getFlatPosition(aboutGroup, 0));
            }
        };
        if (categoryGroup != null) { // no drawer on this screen
            // Registering the selector as the data-set callback re-applies the highlight after the
            // list reloads, because reloading could otherwise drop or shift the selection.
            categoryGroup.setDataSetCallback(selector);
        }
        // Runs once right away so the highlight is shown even if the data is already loaded.
        selector.run();

        // Hidden debug menu, opened by repeated multi-touch taps
        findViewById(R.id.easterEgg).setOnTouchListener(new View.OnTouchListener() {
            // The tap counter and the time of the last counted tap live in the listener, so they
            // last as long as this view's listener.
            int tapCount = 0;
            long lastTapTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a down event that arrives while more than one pointer is on the view counts
                // as a tap. Every event, counted or not, is consumed by returning true.
                if(event == null
                        || (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN
                                && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_DOWN
                        || event.getPointerCount() <= 1)
                    return true;

                long currentTime = SystemClock.uptimeMillis();
                // Taps more than 5000 ms apart start the count over.
                if (currentTime - lastTapTime > 5000) {
                    tapCount = 0;
                }

                // Nine counted taps raise tapCount to 9, so the tenth quick multi-finger tap opens
                // the dialog. Zeroing lastTapTime makes the next tap's gap exceed 5000 ms once
                // uptime passes five seconds, which resets the count.
                if (tapCount >= 9) {
                    lastTapTime = 0;
                    if(Utils.isActivityDestroyed(AboutActivity.this)) {
                        return true;
                    }
                    final Context appContext = getApplicationContext();
                    // Both flags are read once here, so each toggle below flips the value that was
                    // current when the dialog was built.
                    final boolean configUseTest = SyncConfigService.getUseTestUrl(appContext);
                    final boolean compositionUseTest = RestClient.isUseTestServer(appContext);
                    // The order of these labels must match the switch cases below, indexes 0 to 4.
                    String[] items = new String[]{
                            (configUseTest ? "Config: test" : "Config: prod"),
                            "Copy token",
                            (compositionUseTest ? "Composition: test" : "Composition: prod"),
                            "Paste TestDevice hash",
                            "Stored params"
                    };
                    AlertDialog dialog = new AlertDialog.Builder(AboutActivity.this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Every choice ends with dismiss, and outside touches cannot
                                    // cancel the dialog, so the menu closes only through a choice
                                    // or back.
                                    switch (i) {
                                        case 0:
                                            SyncConfigService.setUseTestUrl(appContext, !configUseTest);
                                            break;
                                        case 1:
                                            try {
                                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboardManager.setPrimaryClip(ClipData.newPlainText("PhotoLab FMC token", FirebaseInstanceId.getInstance().getToken()));
                                                Utils.showToastText(AboutActivity.this, "Token has been copied to clipboard", Utils.ToastType.TIP);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                Utils.showToastText(AboutActivity.this, e.getLocalizedMessage(), Utils.ToastType.ERROR);
                                            }
                                            break;
                                        // After switching the composition server, MainActivity is
                                        // restarted with CLEAR_TOP and this screen finishes, so
                                        // activities above it are cleared and screens reload
                                        // against the new server.
                                        case 2: {
                                            RestClient.setUseTestServer(appContext, !compositionUseTest);
                                            Intent intent = MainActivity.newIntent(AboutActivity.this);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                            break;
                                        }
                                        // Takes the first clipboard item, trimmed, and accepts
                                        // only exactly 32 characters. It is stored as TestDevice
                                        // in preferences named by TAG. An empty clipboard, wrong
                                        // length or a non-text item that fails to convert ends in
                                        // the catch, and the message is shown as an error toast.
                                        case 3: {
                                            try {
                                                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clipData = clipboardManager.getPrimaryClip();
                                                if (clipData == null || clipData.getItemCount() == 0) {
                                                    throw new IllegalArgumentException("Empty clipboard");
                                                }
                                                String hash = clipData.getItemAt(0).getText().toString().trim();
                                                if (hash.length() != 32) {
                                                    throw new IllegalArgumentException("Wrong clipboard content: " + hash);
                                                }
                                                SharedPreferences sPref = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                                sPref.edit().putString("TestDevice", hash).apply();
                                                Utils.showToastText(AboutActivity.this, "Set from clipboard: " + hash, Utils.ToastType.TIP);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                                Utils.showToastText(AboutActivity.this, e.getLocalizedMessage(), Utils.ToastType.ERROR);
                                            }
                                            break;
                                        }
                                        case 4:
                                            Log.d("easterEgg", VMAnalyticManager.getInstance().globalParams.toString());
                                            break;
                                    }
                                    dialogInterface.dismiss();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    tapCount++;
                    lastTapTime = currentTime;
                }
                return true;
            }
        });
    }

    /**
     * Follow buttons registered with this activity as their click listener come here.
     */
    @Override
    public void onClick(View view) {
        openFollowLink(this, view);
    }

    /**
     * The follow buttons' handler, shared with com.norvenia.emoselfie.AboutActivity, whose layout
     * (R.layout.about) names onClick too.
     */
    public static void openFollowLink(Context context, View view) {
        // Only the three follow button ids map to a link. Any other view returns without doing
        // anything, and a failure to open the link is printed and ignored.
        String uri;
        switch (view.getId()) {
            case R.id.follow_instagram:
                uri = "https://www.instagram.com/exampleofficial/";
                break;
            case R.id.follow_twitter:
                uri = "https://twitter.com/example_app/";
                break;
            case R.id.follow_facebook:
                uri = "https://www.facebook.com/example.editor/";
                break;
            default:
                return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder) {
        // A holder no longer bound to a position gives NO_POSITION, which skips the lookup and
        // goes to the default handling.
        final int position = viewHolder.getAdapterPosition();
        final GroupRecyclerViewAdapter.PositionInfo positionInfo = position == RecyclerView.NO_POSITION
                ? null : groupAdapter.getPositionInfo(position);
        // Picking the About entry while already on About only closes the drawer, if there is one.
        // Every other item goes to the inherited handling.
        if (positionInfo != null && positionInfo.adapter == aboutGroup) {
            if(drawer != null) {
                drawer.close();
            }
        } else {
            super.onItemClick(viewHolder);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the buy item is handled. Returning false for anything else, or after the activity
        // is destroyed, leaves the click unhandled.
        if (item == null || item.getItemId() != R.id.buy || Utils.isActivityDestroyed(this)) {
            return false;
        }

        // Logs the store event as "about_actionbar_button" before starting the upgrade path.
        launchProVersion(this, "about", "actionbar_button");
        return true;
    }
}
