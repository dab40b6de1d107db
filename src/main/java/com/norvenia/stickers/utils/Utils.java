/*
 * Static helpers shared by the sticker code: RectF and PointF geometry, dp conversion, canvas
 * clipping, app storage directories, stream copying and quiet closing, tiers sized by the device
 * memory class, toast creation, lifecycle checks, and class loader setup for bundles and intents.
 * The only shared state is the ToastInspector instance, which showResToastIfNew and
 * showTextToastIfNew consult before they build a toast from the stckr_toast layout. The stream
 * helpers close the input streams they are given, so callers must not reuse them afterwards.
 */
package com.norvenia.stickers.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvenia.stickers.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Utils {

    /**
     * One inspector is used for both toast kinds, so text and resource toasts share a single
     * last-shown record.
     */
    private static ToastInspector inspector = new ToastInspector();

    public static RectF rectFromArray(float[] values) {
        // Expects left, top, right, bottom, the order rectToArray writes; null or any other length
        // yields an empty rect at zero.
        return values != null && values.length == 4 ? new RectF(
                values[0], values[1], values[2], values[3]) : new RectF();
    }

    public static float[] rectToArray(RectF rect) {
        return rect == null ? null : new float[]{
                rect.left, rect.top, rect.right, rect.bottom
        };
    }

    public static boolean rectsEqual(RectF r1, RectF r2) {
        if (r1 == r2) {
            return true;
        }

        if (r2 == null || r1 == null) {
            return false;
        }

        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        return (Float.compare(r1.left, r2.left) == 0
                && Float.compare(r1.top, r2.top) == 0
                && Float.compare(r1.right, r2.right) == 0
                && Float.compare(r1.bottom, r2.bottom) == 0);
    }

    public static PointF movePointToward(
            PointF p1, PointF p2, float distance, PointF result) {
        // A limit of 0.5 means the point never moves more than halfway to p2.
        return movePointTowardLimited(p1, p2, distance, 0.5f, result);
    }

    public static PointF movePointTowardLimited(
            PointF p1, PointF p2, float distance, float limit, PointF result) {
        float deltaX = p2.x - p1.x;
        float deltaY = p2.y - p1.y;
        float distAll = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // The step is turned into a fraction of the segment and capped: p1 (0,0), p2 (10,0),
        // distance 3 gives 0.3 and (3,0), while distance 8 gives 0.8, capped to 0.5, so (5,0). If
        // the points coincide and distance is positive, the fraction is infinite, min picks the
        // limit, and the result equals p1.
        return lerpPoint(p1, p2, Math.min(limit, distance / distAll), result);
    }

    public static PointF lerpPoint(PointF p1, PointF p2, float t, PointF result) {
        // Both coordinates are computed before set is called, so result may be the same object as
        // p1 or p2; t of 0 gives p1, 1 gives p2, and values outside 0..1 extrapolate.
        result.set(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
        return result;
    }

    /**
     * The system display metrics are used, not the app's resources.
     */
    public static float dpToPxFloat(float dp) {
        final Resources r = Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void clipCanvasToPath(Canvas canvas, Path path) {
        clipCanvasToPathOp(canvas, path, Region.Op.INTERSECT);
    }

    public static void clipCanvasToPathOp(Canvas canvas, Path path, Region.Op op) {
        // Clipping is skipped on hardware-accelerated canvases for API 11 to 17
        if (Build.VERSION.SDK_INT < 11 || Build.VERSION.SDK_INT >= 18 || !canvas.isHardwareAccelerated()) {
            canvas.clipPath(path, op);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static File getAppFilesDir(Context context, String suffix) {
        // Prefers app-specific external storage and falls back to internal storage when
        // getExternalFilesDir returns null; the returned directory is not created here.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, suffix);
    }

    public static int getDrawableId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which is turned into NotFoundException so
        // callers never receive 0.
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        }

        return id;
    }

    public static int dpToPx(int dp) {
        final Resources r = Resources.getSystem();
        // Uses the same system metrics as dpToPxFloat, and the cast truncates: 3 dp at density 1.5
        // is 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * An IOException is rethrown through sneakyThrow, so it reaches callers unchanged though
     * undeclared; the output stream is closed here and the input stream by copyStream.
     */
    public static void copyStreamToFile(InputStream is, File out) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            copyStream(is, fos);
        } catch (IOException e) {
            throw Utils.<RuntimeException>sneakyThrow(e);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Closes only the input stream; the caller keeps ownership of os and must flush or close it.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[10240];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Decodes with the platform default charset; closing bis closes the wrapped stream, so the
     * later close of isr has nothing left to release.
     */
    public static String readStreamToString(InputStream is) throws IOException {
        InputStreamReader isr = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(is);
            isr = new InputStreamReader(bis);

            StringBuilder sb = new StringBuilder();
            int l;
            char[] tmp = new char[2048];
            while ((l = isr.read(tmp)) != -1) {
                sb.append(tmp, 0, l);
            }
            return sb.toString();
        } finally {
            closeQuietly(bis);
            closeQuietly(isr);
        }
    }

    /**
     * Any Throwable from close is swallowed, errors included.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // below turns into false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // This checks that an active network exists and is connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static int getMemoryClass(Context context) {
        // The memory class is the per-app heap limit in megabytes that the sizing tiers below are
        // based on.
        return ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public static int getMaxStickerCount(Context context) {
        // One more than the thread pool size; a 64 MB memory class gives 5 threads and 6 stickers.
        return getThreadPoolSize(context) + 1;
    }

    /**
     * Tiers follow the memory class in MB. For example, 96 gives 10 threads and 11 stickers. Any
     * failure falls back to 3.
     */
    public static int getThreadPoolSize(Context context) {
        try {
            int memoryClass = getMemoryClass(context);
            return memoryClass <= 32 ? 3 :
                    memoryClass <= 64 ? 5 :
                            memoryClass <= 128 ? 10 :
                                    20;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 3;
    }

    public static float getMemoryFactor(Context context) {
        try {
            int memoryClass = getMemoryClass(context);
            // Uses the same tiers as getThreadPoolSize: 128 MB gives 0.6 and anything above 128
            // gives 0.7, while the fallback of 0.5 matches the lowest tier.
            return (memoryClass <= 32 ? 0.5f :
                    memoryClass <= 64 ? 0.55f :
                            memoryClass <= 128 ? 0.6f :
                                    0.7f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0.5f;
    }

    public static boolean showResToastIfNew(Context context, int resId, int duration) {
        // Returns false when the inspector suppresses the toast, so callers can tell whether
        // anything was shown.
        if (!inspector.shouldShowResToast(resId, duration)) {
            return false;
        }

        Toast toast = makeResToast(context, resId, duration);
        toast.show();
        return true;
    }

    public static boolean showTextToastIfNew(Context context, String text, int duration) {
        if (!inspector.shouldShowTextToast(text, duration)) {
            return false;
        }

        Toast toast = makeToast(context, text, duration);
        toast.show();
        return true;
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        // A resId of -1 marks a text toast, so createToast takes the text branch.
        return createToast(context, text, -1, duration);
    }

    public static Toast makeResToast(Context context, int resId, int duration) {
        // Passing null text makes createToast use the resource id.
        return createToast(context, null, resId, duration);
    }

    public static void bindEmptyHolder(RecyclerView.ViewHolder holder, int position) {
        // stub method
    }

    private static Toast createToast(Context context, CharSequence text, int resId, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout params from a root are not applied; the layout must
        // hold a TextView with the id android.R.id.message or the setText calls below fail.
        View v = inflater.inflate(R.layout.stckr_toast, null, false);
        TextView tv = (TextView) v.findViewById(android.R.id.message);
        // Text wins when both are given; null text with resId -1 sets null on the TextView.
        if (text != null || resId == -1) {
            tv.setText(text);
        } else {
            tv.setText(resId);
        }

        Toast result = new Toast(context);
        result.setView(v);
        result.setDuration(duration);

        return result;
    }

    @TargetApi(17)
    public static boolean isActivityDestroyed(Activity activity) {
        // isDestroyed exists only from API 17, and the && short-circuits so it is never called on
        // older devices, where only isFinishing counts; a null activity is treated as destroyed.
        return activity == null || activity.isFinishing() ||
                isApi17OrLater() && activity.isDestroyed();
    }

    public static boolean isFragmentDetached(Fragment fragment) {
        // A fragment counts as detached when it is null, not added, or its activity is finishing
        // or destroyed.
        return fragment == null || !fragment.isAdded() || isActivityDestroyed(fragment.getActivity());
    }

    public static boolean isApi17OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static Cursor getImagesCursor(Context context) {
        // No query runs; the cursor is always empty and only carries a notification URI for
        // external images.
        return createEmptyCursor(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static Cursor createEmptyCursor(ContentResolver cr, Uri uri) {
        // The single _ID column lets the cursor stand in where an id column is expected, with zero
        // rows.
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID}, 0);
        cursor.setNotificationUri(cr, uri);
        return cursor;
    }

    /**
     * Shortens the simple class name to at most 23 characters.
     */
    public static String getShortClassName(Class<?> clazz) {
        String name = clazz.getSimpleName();
        int length = name.length();
        return length > 23 ? name.substring(0, 23) : name;
    }

    /**
     * Only bundle2 is returned; bundle1 is updated in place. Setting the app class loader lets
     * bundled Parcelable classes from the app be unmarshalled.
     */
    public static Bundle setBundleClassLoader(
            Context context, Bundle bundle1, Bundle bundle2) {
        ClassLoader cl = context.getClassLoader();
        if (bundle1 != null) {
            bundle1.setClassLoader(cl);
        }
        if (bundle2 != null) {
            bundle2.setClassLoader(cl);
        }
        return bundle2;
    }

    /**
     * The intent gets the loader for its extras and the bundle is returned after the same change.
     */
    public static Bundle setClassLoaders(
            Context context, Intent intent, Bundle bundle) {
        ClassLoader cl = context.getClassLoader();
        if (intent != null) {
            intent.setExtrasClassLoader(cl);
        }
        if (bundle != null) {
            bundle.setClassLoader(cl);
        }

        return bundle;
    }

    public static Intent setIntentClassLoader(Context context, Intent intent) {
        if (intent != null) {
            intent.setExtrasClassLoader(context.getClassLoader());
        }
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void animateLayoutChange(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Allows a toast when the previous one's window has passed or when its text or resource id
     * differs from the last one shown.
     */
    public static class ToastInspector {
        /**
         * System.nanoTime value when the last toast was allowed.
         */
        private long lastToastTime;
        /**
         * Suppression window in nanoseconds, set from the last allowed toast.
         */
        private long toastDuration;
        private int lastResId;
        private String lastText;

        public boolean shouldShowResToast(int resId, int duration) {
            return shouldShowToast(resId, null, duration);
        }

        public boolean shouldShowTextToast(String text, int duration) {
            return shouldShowToast(-1, text, duration);
        }

        private boolean shouldShowToast(int resId, String text, int duration) {
            // Text requests pass resId -1 and resource requests pass null text, so each uses only
            // its own identity check. Two LENGTH_SHORT calls with the same resId 0.5 s apart: the
            // second is suppressed; 1.2 s apart: it is shown.
            if (System.nanoTime() - lastToastTime > toastDuration ||
                    (text != null && !text.equals(lastText)) ||
                    (resId != -1 && resId != lastResId)) {
                lastToastTime = System.nanoTime();
                // LENGTH_LONG gives 2000 ms and any other duration 1000 ms; the product is
                // computed in int, and 2,000,000,000 still fits below Integer.MAX_VALUE.
                toastDuration = (duration == Toast.LENGTH_LONG ? 2000 : 1000) * 1000000;
                // After a text toast lastResId is -1, so the next resource toast always differs
                // and is shown; the same holds for lastText after a resource toast.
                lastResId = resId;
                lastText = text;
                return true;
            }

            return false;
        }
    }
}
