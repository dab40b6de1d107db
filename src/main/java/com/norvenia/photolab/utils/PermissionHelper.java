/*
 * Checks Android runtime permissions and requests the missing ones, returning true when nothing
 * has to be asked. The public request method wraps a FragmentActivity in the private PermissionApi
 * adapter and passes it to requestPermissionsWithApi. That method filters out granted permissions,
 * requests the rest and stores a flag for each requested permission in private SharedPreferences
 * named after the log tag. On a later call, those flags and the rationale check can show that
 * every missing permission is blocked, and then a dialog offers to open the app's settings page.
 */
package com.norvenia.photolab.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvenia.emoselfie.R;

import java.util.ArrayList;

public class PermissionHelper {

    public static final String LOG_TAG = Utils.getClassTag(PermissionHelper.class);

    private PermissionHelper() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasWriteStoragePermission(Context context) {
        // Below Marshmallow, permissions are granted at install time, so this reports true without
        // asking the context.
        return !Utils.hasMarshmallow() ||
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when every permission is already granted or the device is below Marshmallow.
     * Otherwise it sends a request, returns false, and the outcome later reaches the activity's
     * permission-result callback with requestCode.
     */
    public static boolean requestPermissions(final FragmentActivity activity,
                                             int requestCode, boolean openSettingsDialog, String... permissions) {

        if (!Utils.hasMarshmallow()) return true;

        PermissionApi api = new PermissionApi() {

            @Override
            public Context getContext() {
                return activity.getApplicationContext();
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public int checkPermission(String permission) {
                return activity.checkSelfPermission(permission);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void requestPermissions(String[] permissions, int requestCode) {
                activity.requestPermissions(permissions, requestCode);
            }
        };

        return requestPermissionsWithApi(api, requestCode, openSettingsDialog, permissions);
    }

    // Returns true if all permissions are granted, false if a request was sent
    private static boolean requestPermissionsWithApi(PermissionApi api, int requestCode,
                                                     boolean openSettingsDialog, String... permissions) {

        if (!Utils.hasMarshmallow()) return true;

        // An empty permission list is treated as a caller error and throws, rather than passing as
        // all granted.
        if (permissions.length <= 0) {
            throw new IllegalStateException("No permission to check!");
        }

        // Only missing permissions are kept, so granted ones are never requested again. A missing
        // permission passed twice is kept twice.
        ArrayList<String> notGrantedPermissions = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            if (api.checkPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission);
            }
        }

        if (notGrantedPermissions.size() == 0) {
            return true;
        }

        Activity activity = api.getActivity();
        // Without a context there are no preferences, so both the never-ask check and the flag
        // recording below are skipped.
        final SharedPreferences preferences = api.getContext() == null ? null :
                api.getContext().getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);

        if (openSettingsDialog && activity != null && preferences != null) {
            ArrayList<String> neverAskPermission = new ArrayList<>();
            for (String permission : notGrantedPermissions) {
                // Example: a permission that was requested on an earlier call and then denied with
                // do not ask again has its flag set and shows no rationale, so it counts as never
                // ask.
                boolean show = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                // Requested before and no rationale shown: treated as "never ask again"
                if (preferences.getBoolean(permission, false) && !show) {
                    neverAskPermission.add(permission);
                }
            }

            // The settings dialog appears only when every missing permission looks blocked. The
            // normal request below is still sent in either case.
            if (neverAskPermission.size() == notGrantedPermissions.size()) {
                showNeverAskDialog(activity, neverAskPermission);
            }
        }

        api.requestPermissions(notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]), requestCode);

        // Flags are written after the request so that the next call can tell a first request, with
        // the flag false, from a repeated one.
        if (preferences != null) {
            for (String permission : notGrantedPermissions) {
                preferences.edit().putBoolean(permission, true).apply();
            }
        }

        // False means a request is pending, and the caller must wait for the result callback
        // before relying on the permissions.
        return false;
    }

    /**
     * Picks the message from the count. A lone camera permission gets the camera text, any other
     * lone permission the storage text, and two or more the combined text.
     */
    private static void showNeverAskDialog(final Activity activity, ArrayList<String> neverAskPermission) {
        if (!neverAskPermission.isEmpty()) {
            int message;
            if (neverAskPermission.size() == 1) {
                message = Manifest.permission.CAMERA.equals(neverAskPermission.get(0)) ?
                        R.string.never_ask_permission_text_camera :
                        R.string.never_ask_permission_text_storage;
            } else {
                message = R.string.never_ask_permission_text_all;
            }

            new AlertDialog.Builder(activity, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(activity.getString(message))
                    .setPositiveButton(activity.getString(R.string.never_ask_permission_open_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can outlive its activity, so the click does nothing when
                            // Utils.isActivityDestroyed reports the activity gone.
                            if (Utils.isActivityDestroyed(activity)) return;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            String pkg = activity.getPackageName();
                            // A package URI with the application-details action opens this app's
                            // own settings page, where blocked permissions can be granted by hand.
                            Uri uri = Uri.fromParts("package", pkg, null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    /**
     * Lets the request logic reach an activity only through these four calls, keeping it separate
     * from FragmentActivity.
     */
    private interface PermissionApi {
        Activity getActivity();
        Context getContext();
        int checkPermission(String permission);
        void requestPermissions(String[] permissions, int requestCode);
    }
}
