/*
 * Gathers app-wide static helpers: device checks that pick image sizes and tiers from the memory
 * class and screen size, toast and snackbar messages, lifecycle and null guards, MD5 hashing of
 * strings and streams, intent resolution and URI permission grants, and Firebase token bookkeeping
 * in shared preferences. Screen size and memory class are read from the system once and cached in
 * volatile fields behind double-checked locking, so every size helper sees the same values for the
 * life of the process. A nested BitmapTransformation handles Glide rotation and flipping. A nested
 * serial executor runs submitted tasks one at a time on AsyncTask's thread pool. getTokenSentTime,
 * isTokenExpired and registerFcmToken share the "token" preference file and key.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

public class Utils {

    /**
     * Built with getClassTag, so it is the simple class name cut to at most 23 characters.
     */
    public static final String logTag = getClassTag(Utils.class);

    /**
     * Boxed so that null can mean "not read yet"; getMemoryClass fills it on first use and reuses
     * it afterwards.
     */
    private static volatile Integer memoryClass;
    /**
     * Display size in pixels from the first getScreenSize call; guarded by lock, while the memory
     * class is guarded by the class monitor instead.
     */
    private static volatile Point screenSize;

    private static final Object lock = new Object();

    /**
     * Shared by all callers, so tasks submitted from anywhere in the app run strictly one after
     * another.
     */
    public static final Executor serialExecutor = new SerialExecutor();

    private Utils() {
    }

    /**
     * Double-checked locking: the volatile read avoids locking once the size is known, and the
     * second read inside the lock stops two first callers from both building it. A copy is
     * returned so a caller changing x or y cannot alter the cached point; the values are those of
     * the display metrics at the first call.
     */
    public static Point getScreenSize(Context context) {
        Point size = screenSize;
        if (size == null) {
            synchronized (lock) {
                size = screenSize;
                if (size == null) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    size = new Point(dm.widthPixels, dm.heightPixels);
                    screenSize = size;
                }
            }
        }
        return new Point(size);
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void noop() {
    }

    /**
     * Same double-checked pattern as getScreenSize but locked on the class object; the value is
     * the per-app heap limit in megabytes reported by ActivityManager.
     */
    private static int getMemoryClass(Context context) {
        Integer memClass = memoryClass;
        if (memClass == null) {
            synchronized (Utils.class) {
                memClass = memoryClass;
                if (memClass == null) {
                    ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
                    memClass = am.getMemoryClass();
                    memoryClass = memClass;
                }
            }
        }
        return memClass;
    }

    // Returns the app cache directory. Tries to use external storage
    // but if not available, falls back on internal storage.
    @SneakyThrows
    public static File getCacheDirectory(Context context) {
        File cacheDirectory = null;

        // The external cache is used only when it already exists or can be created; otherwise
        // control falls through to internal storage.
        if (isExternalStorageAvailable()) {
            cacheDirectory = context.getExternalCacheDir();
            if (cacheDirectory != null && (cacheDirectory.isDirectory() || cacheDirectory.mkdirs())) {
                return cacheDirectory;
            }
        }

        cacheDirectory = context.getCacheDir();
        // Fails only when the internal directory is null, or is not a directory and mkdirs also
        // fails; @SneakyThrows lets this checked IOException escape although the method declares
        // none.
        if (cacheDirectory == null || !cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
            throw new IOException("The cache folder can't be created!");
        }

        return cacheDirectory;
    }

    public static void assertTrue(boolean assertion) {
        if (!assertion) {
            throw new AssertionError();
        }
    }

    /**
     * Each element goes through Float.parseFloat, so one malformed entry throws
     * NumberFormatException and no partial array is returned.
     */
    public static float[] parseFloats(String[] input) {
        float[] result = new float[input.length];
        for (int i = 0; i < input.length; i++) {
            result[i] = Float.parseFloat(input[i]);
        }
        return result;
    }

    /**
     * Null or empty strings give null rather than an empty Uri.
     */
    public static Uri parseUri(String uriStr) {
        return TextUtils.isEmpty(uriStr) ? null : Uri.parse(uriStr);
    }

    /**
     * True when external storage reports mounted, or when it is built in rather than removable,
     * whatever its state.
     */
    public static boolean isExternalStorageAvailable() {
        return "mounted".equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
    }

    /**
     * Uri.EMPTY counts as empty, as does null.
     */
    public static boolean isEmptyUri(Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri);
    }

    public static boolean isEmptyText(CharSequence cs) {
        return TextUtils.isEmpty(cs);
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length <= 0;
    }

    public static boolean isEmptyIntArray(int[] array) {
        return array == null || array.length <= 0;
    }

    /**
     * Reads in 10 KB chunks until read returns 0 or -1; the output stream is always closed, but
     * the input stream stays open for the caller to close.
     */
    public static void copyStreamToFile(InputStream is, File file)
            throws IOException {
        FileOutputStream os = new FileOutputStream(file);
        try {
            byte[] data = new byte[10 * 1024];
            for (int readBytes; (readBytes = is.read(data)) > 0; ) {
                os.write(data, 0, readBytes);
            }
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * 1024 when the memory class is 96 MB or more, -1 below that.
     */
    public static int getMaxBitmapSize(Context context) {
        return getMemoryClass(context) >= 96 ? 1024 : -1;
    }

    /**
     * The smaller of the memory-based and screen-based sizes; a 48 MB device with a 1080 by 1920
     * screen gets min(800, 1200) = 800.
     */
    public static int getMaxImageSize(Context context) {
        return Math.min(getPreferredImageSize(context), getImageSizeForScreen(context));
    }

    /**
     * A memory class of 32 or less gives 640, 33 to 64 gives 800, and anything higher gives 1200;
     * if reading the memory class throws, 1200 is used as well.
     */
    public static int getPreferredImageSize(Context context) {
        try {
            int memoryClass = getMemoryClass(context);
            if (memoryClass <= 64) {
                return memoryClass <= 32 ? 640 : 800;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 1200;
    }

    /**
     * Uses the longer screen side: 1920 gives 1200, 720 gives 800, and exactly 800 also gives 800
     * because the test is strictly greater.
     */
    public static int getImageSizeForScreen(Context context) {
        Point screenSize = Utils.getScreenSize(context);
        int maxSide = Math.max(screenSize.x, screenSize.y);
        return maxSide > 800 ? 1200 : maxSide > 640 ? 800 : 640;
    }

    /**
     * Low end when the memory class is under 48, or when the pixel count is large for the memory:
     * a 1080 by 1920 screen has 2,073,600 pixels and so needs 128 MB, and a 720 by 1080 screen has
     * 777,600 pixels and needs 96 MB.
     */
    public static boolean isLowEndDevice(Context context) {
        int memClass = getMemoryClass(context);
        Point screenSize = Utils.getScreenSize(context);
        return (memClass < 48 || (screenSize.x * screenSize.y >= 2073600 && memClass < 128) ||
                (screenSize.x * screenSize.y >= 777600 && memClass < 96));
    }

    /**
     * Under 96 MB gives 1, 96 to 127 gives 2, 128 to 191 gives 3, and 192 or more gives 5.
     */
    public static int getMemoryTier(Context context) {
        int memory = getMemoryClass(context);

        return memory < 96 ? 1
                : memory < 128 ? 2
                : memory < 192 ? 3
                : 5;
    }

    /**
     * Matches the fully qualified class name against every running service that ActivityManager
     * returns; a null manager or list gives false.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> class1) {
        String fullClassName = class1.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (fullClassName.equals(service.service.getClassName())) return true;
                }
            }
        }
        return false;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the check to activities that accept implicit intents in the
     * default category.
     */
    public static boolean hasActivityFor(Context ctx, Intent intent) {
        List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return infos != null && infos.size() > 0;
    }

    /**
     * Returns null for a null or empty array and the same array instance when there are no
     * duplicates. Otherwise it returns a new array that keeps the first occurrence of each value,
     * in order.
     */
    public static int[] removeDuplicates(int[] array) {
        if (isEmptyIntArray(array)) return null;

        ArrayList<Integer> indexes = null;

        // For each position only the next equal element is recorded, so a chain of equal values
        // marks each later copy exactly once and indexes never holds a repeat.
        for (int i = 0; i < array.length; i++) {
            int element = array[i];
            for (int k = i + 1; k < array.length; k++) {
                if (element == array[k]) {
                    if (indexes == null) {
                        indexes = new ArrayList<>();
                    }
                    indexes.add(k);
                    break;
                }
            }
        }

        if (isEmptyCollection(indexes)) return array;

        // For [1,2,2,1], i=0 marks 3 and i=1 marks 2, so the result has length 2.
        int[] result = new int[array.length - indexes.size()];

        int desPos = 0;
        int prevPos = -1;

        // Indexes must be ascending for the copy below
        Collections.sort(indexes);
        indexes.add(array.length); // Sentinel element to simplify the algorithm

        // Copies each run that lies between removed positions. With sorted indexes [2,3,4] and
        // prevPos -1, index 2 copies positions 0 and 1; indexes 3 and 4 follow directly and copy
        // nothing, giving [1,2].
        for (int index : indexes) {

            if (prevPos + 1 != index) {
                int length = index - prevPos - 1;
                int srcPos = prevPos + 1;
                System.arraycopy(array, srcPos, result, desPos, length);
                desPos += length;
            }

            prevPos = index;
        }

        return result;
    }

    /**
     * Keeps at most the first 23 characters of the simple name; shorter names are returned whole.
     */
    public static String getClassTag(Class<?> cls) {
        String name = cls.getSimpleName();

        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    /**
     * Prefers a short snackbar on the activity's coordinator layout and falls back to a MESSAGE
     * toast when the activity has none.
     */
    public static void showMessage(ToolbarActivity activity, int messageResId) {
        if (activity.getCoordinatorLayout() != null) {
            Snackbar.make(activity.getCoordinatorLayout(), messageResId, Snackbar.LENGTH_SHORT).show();
        } else {
            makeToast(activity, messageResId, ToastType.MESSAGE).show();
        }
    }

    /**
     * Same fallback as showMessage, but the snackbar is long and the toast uses the ERROR layout.
     */
    public static void showError(ToolbarActivity activity, int messageResId) {
        CoordinatorLayout layout = activity.getCoordinatorLayout();
        if (layout != null) {
            Snackbar.make(layout, messageResId, Snackbar.LENGTH_LONG).show();
        } else {
            makeToast(activity, messageResId, ToastType.ERROR).show();
        }
    }

    public static Toast showToast(Context context, int stringResId, ToastType type) {
        Toast toast = makeToast(context, stringResId, type);
        toast.show();

        return toast;
    }

    public static Toast showToastText(Context context, String text, ToastType type) {
        Toast toast = makeToastText(context, text, type);
        toast.show();
        return toast;
    }

    public static Toast makeToast(Context context, int stringResId, ToastType type) {
        String text = context.getString(stringResId);
        return makeToastText(context, text, type);
    }

    /**
     * TIP toasts are short and centred; MESSAGE and ERROR toasts are long and sit at the bottom,
     * raised by the toast_bottom_margin dimension.
     */
    public static Toast makeToastText(Context context, String text, ToastType type) {
        Toast toast = createToastView(context, text, type.layoutResId);

        toast.setDuration(type.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        if (ToastType.TIP == type) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            final int yPos = context.getResources().getDimensionPixelOffset(R.dimen.toast_bottom_margin);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, yPos); // y-offset from bottom
        }

        return toast;
    }

    /**
     * The layout must contain a TextView with id android.R.id.message, or setText throws a
     * NullPointerException. The view is inflated without a parent because the toast owns it.
     */
    public static Toast createToastView(Context context, String text, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null, false);

        TextView message = (TextView) view.findViewById(android.R.id.message);
        message.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);

        return toast;
    }

    /**
     * Only checks for null; a finished or destroyed activity still counts as available.
     */
    public static boolean isContextAvailable(Context context) {
        return context != null;
    }

    /**
     * True only when BillingWrapper reports no purchase and AppturboUnlockTools reports no
     * install; either one unlocks.
     */
    public static boolean isNotUnlocked(Context context) {
        return !BillingWrapper.isPurchased(context) && !AppturboUnlockTools.isAppturboInstall(context);
    }

    // Ads are shown to users who have not unlocked the app
    public static boolean isAdsEnabled(Context context) {
        return isNotUnlocked(context);
    }

    // Favourite templates are kept in the app's own database
    public static boolean isFavoritesSupported() {
        return true;
    }

    /**
     * isDestroyed exists only from API 17, so the SDK test short-circuits before it is called;
     * below that level only null and isFinishing are checked.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity a) {
        return a == null || a.isFinishing()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && a.isDestroyed();
    }

    /**
     * A fragment counts as destroyed when it is null or detached, or when its activity is null,
     * finishing or destroyed.
     */
    public static boolean isFragmentDestroyed(Fragment f) {
        return f == null || !f.isAdded() || isActivityDestroyed(f.getActivity());
    }

    /**
     * Any Throwable from close, not only IOException, is printed and swallowed, so cleanup in
     * finally blocks cannot throw.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void closeCursorQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The authority is the package name plus ".fileprovider", so it must match the FileProvider
     * declared in the manifest; a file outside the provider's configured paths makes getUriForFile
     * throw IllegalArgumentException.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Besides setting the read flag on the intent, it grants read access to the package of every
     * activity that can handle the intent, so whichever target is chosen can open the URI. Any
     * failure is printed and the intent is still returned.
     */
    public static Intent grantUriPermissions(Context context, Intent intent, Uri uri) {
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolveInfos) {
                context.grantUriPermission(info.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return intent;
    }

    public static boolean alwaysFalse() {
        return false;
    }

    public static boolean isAmazonMarket() {
        boolean amazon_market = !Market.Play.equals(BuildConfig.MARKET) && Market.Amazon.equals(BuildConfig.MARKET);
        return false;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Tutorials are off, as the share screen's own tutorial checks are.
     */
    public static boolean shouldShowTutorial() {
        return false;
    }

    /**
     * Whether the catalogue opens on a home page (the configured tabs); MainActivity's default
     * page is always the tabs.
     */
    public static boolean hasHomePage() {
        return true;
    }


    /**
     * An empty string returns null instead of a hash. The bytes come from the platform default
     * charset, so the same text can hash differently under another charset.
     */
    public static String md5OfString(String str) throws IOException, NoSuchAlgorithmException {
        String md5 = null;

        if (str.length() > 0) {
            InputStream bais = new ByteArrayInputStream(str.getBytes());
            try {
                md5 = md5OfStream(bais);
            } finally {
                closeQuietly(bais);
            }
        }
        return md5;
    }

    /**
     * A null stream returns null; the stream is read to its end but not closed.
     */
    public static String md5OfStream(InputStream is) throws IOException, NoSuchAlgorithmException {
        String md5 = null;

        if (is != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }

            byte[] hash = md.digest();
            // Left-pad the hex string with zeros to 32 characters
            md5 = String.format("%32s", new BigInteger(1, hash).toString(16)).replace(' ', '0');
        }

        return md5;
    }

    public static int getImageRotation(Context context, Uri uri) {
        return 0;
    }

    public static boolean isUriSupported(Context ctx, Uri uri) {
        return false;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The anonymous TypefaceSpan applies the given Typeface object in both the draw and measure
     * passes, so the family name passed to its constructor plays no part. The span covers the
     * whole string and also extends to text inserted at its end.
     */
    public static SpannableString applyTypeface(String str, final Typeface typeface) {
        TypefaceSpan typefaceSpan = new TypefaceSpan("") {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(typeface);
            }

            @Override
            public void updateMeasureState(TextPaint p) {
                p.setTypeface(typeface);
            }
        };
        SpannableString spannableString = new SpannableString(str);
        spannableString
                .setSpan(typefaceSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    /**
     * Connected only when a manager and an active network both exist and that network reports
     * isConnected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            connected = (networkInfo != null && networkInfo.isConnected());
        }

        return connected;
    }

    /**
     * Works on normalized coordinates. The rect is first shifted back inside 0..1 keeping its
     * size, then left and top are floored and right and bottom ceiled to three decimals, so
     * rounding can only grow the rect.
     */
    public static void clampRect(RectF rect) {
        if (rect.left < 0) {
            rect.right -= rect.left;
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.bottom -= rect.top;
            rect.top = 0;
        }
        // If the rect is wider than 1, this pushes left below 0 again, and the final step clamps
        // it. Left -0.2 and right 1.3 first become left 0 and right 1.5, then left -0.5 and right
        // 1, then left 0, so the whole width is covered.
        if (rect.right > 1) {
            rect.left -= (rect.right - 1);
            rect.right = 1;
        }
        if (rect.bottom > 1) {
            rect.top -= (rect.bottom - 1);
            rect.bottom = 1;
        }

        rect.left = rect.left < 0 ? 0 : (((float) Math.floor(rect.left * 1000)) / 1000);
        rect.top = rect.top < 0 ? 0 : (((float) Math.floor(rect.top * 1000)) / 1000);
        rect.right = rect.right > 1 ? 1 : (((float) Math.ceil(rect.right * 1000)) / 1000);
        rect.bottom = rect.bottom > 1 ? 1 : (((float) Math.ceil(rect.bottom * 1000)) / 1000);
    }

    /**
     * With isUriSupported returning false, the result is the MD5 of the URI's string form, or null
     * if hashing throws.
     */
    public static String getUriMd5(Context ctx, Uri uri) {
        String result = isUriSupported(ctx, uri) ? "" : null;

        if (result == null) {
            try {
                result = Utils.md5OfString(uri.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Produces descriptions such as "list_item_3", one per adapter position.
     */
    public static void setListItemDescription(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setContentDescription("list_item_" + Integer.toString(position));
    }

    /**
     * Glide transformation that flips and then rotates an image by a fixed number of degrees;
     * flipMode bit 0x2 mirrors horizontally and bit 0x1 vertically.
     */
    public static class FlipAndRotateTransformation extends BitmapTransformation {
        private final int mRotationDegrees;
        private final int mFlipMode;

        public FlipAndRotateTransformation(Context context, int rotationDegrees, int flipMode) {
            super(context);
            mRotationDegrees = rotationDegrees;
            mFlipMode = flipMode;
        }

        /**
         * preScale puts the flip before the rotation. Rotating about the origin moves the image
         * into negative coordinates, so the mapped bounding rect gives the output size: 90 degrees
         * turns 400 by 300 into 300 by 400. The final translate then moves those bounds back to
         * 0,0. A pooled bitmap is reused when one is available, and an identity matrix returns the
         * input unchanged.
         */
        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            matrix.preScale((mFlipMode & 0x2) != 0 ? -1 : 1, (mFlipMode & 0x1) != 0 ? -1 : 1);
            matrix.postRotate(mRotationDegrees);
            if (!matrix.isIdentity()) {
                // allocate a new bounding rect
                RectF boundingRect = new RectF(0, 0,
                        toTransform.getWidth(), toTransform.getHeight());
                // map the original bounds through the matrix
                matrix.mapRect(boundingRect);
                int width = Math.round(boundingRect.width());
                int height = Math.round(boundingRect.height());
                Bitmap.Config config = toTransform.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                Bitmap result = pool.get(
                        width,
                        height,
                        config
                );
                if (result == null) {
                    result = Bitmap.createBitmap(width, height, config);
                }
                // modify the matrix to translate the rotated bounds to the origin
                matrix.postTranslate(-boundingRect.left, -boundingRect.top);
                new Canvas(result).drawBitmap(toTransform, matrix,
                        new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                toTransform = result;
            }

            return toTransform;
        }

        /**
         * Glide uses this id in its cache keys, so it must change with both the angle and the flip
         * mode.
         */
        @Override
        public String getId() {
            return "rotate" + mRotationDegrees + "_" + mFlipMode;
        }
    }

    /**
     * Runs tasks one at a time, in submission order, on AsyncTask.THREAD_POOL_EXECUTOR.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        Runnable current;

        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so that the next one is scheduled in finally, even when the
            // task throws.
            queue.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // current stays non-null from scheduling until the queue runs dry, so only a
            // submission to an idle executor starts the chain.
            if (current == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized with execute, so polling and setting current cannot interleave with a new
         * submission.
         */
        protected synchronized void scheduleNext() {
            if ((current = queue.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(current);
            }
        }
    }

    /**
     * Returns null when the key is absent; otherwise the stored Parcelable array, its length and
     * the requested array type are passed to SupportArrays.copyArray.
     */
    public static <T> T[] getParcelableArray(Bundle bundle, String key,
                                             Class<? extends T[]> requestedType) {

        Parcelable[] array = bundle.getParcelableArray(key);
        return array == null ? null : SupportArrays.copyArray(array, array.length, requestedType);
    }

    /**
     * Two nulls are equal and one null is not; in every other case equals decides.
     */
    public static boolean isEqualNullable(String lhs, String rhs) {
        return lhs == rhs || !(lhs == null || rhs == null) && lhs.equals(rhs);
    }

    /**
     * Tries an activity first and a service only if no activity resolves. A match must have both a
     * class name and a package name, and a null intent returns false.
     */
    public static boolean startIfResolvable(Context ctx, Intent intent) {
        boolean result = false;
        if (intent != null) {
            PackageManager pm = ctx.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null
                    && !isEmptyText(info.activityInfo.name) &&
                    !isEmptyText(info.activityInfo.packageName)) {
                ctx.startActivity(intent);
                result = true;
            } else {
                info = pm.resolveService(intent, 0);
                if (info != null && info.serviceInfo != null
                        && !isEmptyText(info.serviceInfo.name) &&
                        !isEmptyText(info.serviceInfo.packageName)) {
                    ctx.startService(intent);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Time in milliseconds stored by registerFcmToken, or 0 if nothing has been stored yet.
     */
    public static long getTokenSentTime(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
        return sp.getLong("token", 0);
    }

    /**
     * Expired once a calendar day has passed since createAt, or when createAt lies in the future.
     * A stored 0 is long past, so an unset time always counts as expired.
     */
    public static boolean isTokenExpired(long createAt) {
        GregorianCalendar createTime = new GregorianCalendar();
        createTime.setTimeInMillis(createAt);

        final int dayToLive = 1;
        createTime.add(Calendar.DAY_OF_YEAR, dayToLive);

        final long now = System.currentTimeMillis();
        return createTime.getTimeInMillis() < now || createAt > now;
    }

    /**
     * Reads the current Firebase token and reports it to analytics together with force and from.
     * On a non-null token it stores the current time under the key that getTokenSentTime reads,
     * and commit writes it synchronously. A null token or any exception returns false and stores
     * nothing.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static boolean registerFcmToken(Context ctx, boolean force, AnalyticsEvent.FcmTokenFrom from) {
        boolean result = false;
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i(Utils.logTag, "FMC token: " + token);
            if (token != null) {
                AnalyticsEvent.tokenInfo(token, force, from);

                SharedPreferences sp = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
                sp.edit()
                        .putLong("token", System.currentTimeMillis())
                        .commit();

                result = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Numbers of 1000 and up are scaled to their thousand group with one decimal and a suffix:
     * 1530 gives exponent 3 and group 1, and 1.53 prints as "1.5" plus suffix[1]. Smaller numbers,
     * and groups past the end of the suffix array, use grouped digits such as "999".
     */
    public static String formatLikeCount(@NonNull Context context, long num) {
        char[] suffix = new char[]{' ', 'k', 'M', 'B'};
        try {
            // The resource's characters replace the default suffixes, with a space added in front
            // so group 0 keeps a placeholder and group 1 lines up with thousands. An empty string
            // throws at charAt, and the defaults stay.
            String q = context.getString(R.string.like_format_suffix);
            if (q.charAt(0) != ' ') {
                q = ' ' + q;
            }
            suffix = q.toCharArray();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // For 0 the log is negative infinity and the cast gives Integer.MIN_VALUE; for negatives
        // it is NaN and the cast gives 0. Both fail exponent >= 3 and fall through to plain
        // grouped formatting.
        int exponent = (int) (Math.floor(Math.log10((double) num)));
        int group = exponent / 3;
        return (exponent >= 3 && group < suffix.length)
                ? new DecimalFormat("#0.#").format(((double) num) / Math.pow(10, group * 3)) + suffix[group]
                : new DecimalFormat("#,##0").format(num);
    }

    /**
     * Read from a boolean resource, so it can differ by resource qualifier; the value is logged on
     * every call.
     */
    public static boolean isPortraitLocked(Context context) {
        boolean result = context.getResources().getBoolean(R.bool.holdPortraitOrientation);
        Log.i("2312", "isHoldPortraitOrientation = " + result);
        return result;
    }

    /**
     * Gives both bundles the app's class loader so that the app's Parcelable classes can be
     * unmarshalled from them; only args is returned.
     */
    @Nullable
    public static Bundle setBundleClassLoader(@NonNull Context context,
                                              @Nullable Bundle state,
                                              @Nullable Bundle args) {
        final ClassLoader classLoader = context.getClassLoader();
        if (state != null) state.setClassLoader(classLoader);
        if (args != null) args.setClassLoader(classLoader);
        return args;
    }

    /**
     * Same as setBundleClassLoader, but applied to the intent's extras instead of a saved-state
     * bundle.
     */
    @Nullable
    public static Bundle setIntentClassLoader(@NonNull Context context,
                                              @Nullable Intent intent,
                                              @Nullable Bundle args) {
        final ClassLoader classLoader = context.getClassLoader();
        if (intent != null) intent.setExtrasClassLoader(classLoader);
        if (args != null) args.setClassLoader(classLoader);
        return args;
    }

    @Nullable
    public static Intent applyIntentClassLoader(@NonNull Context context,
                                                @Nullable Intent intent) {
        final ClassLoader classLoader = context.getClassLoader();
        if (intent != null) intent.setExtrasClassLoader(classLoader);
        return intent;
    }

    /**
     * Linear scan that stops at the first match; a null array throws NullPointerException.
     */
    public static boolean containsInt(@NonNull int[] ints,
                                      int element) {
        boolean result = false;

        for (int anInt : ints) {
            if (anInt == element) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Checks the line count just before drawing, once layout is known. On the first wrap the text
     * drops to 14 dp and the listener removes itself.
     */
    public static void shrinkTextWhenWrapped(final TextView textView) {
        final ViewTreeObserver observer = textView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                boolean resized = false;

                @Override
                public boolean onPreDraw() {
                    if (textView.getLineCount() > 1 && !resized) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F);
                        resized = true;
                        try {
                            // The observer is fetched again because the one captured at
                            // registration may no longer be alive.
                            ViewTreeObserver obs = textView.getViewTreeObserver();
                            if (obs != null && obs.isAlive()) {
                                obs.removeOnPreDrawListener(this);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    // Returning true lets the current frame draw, even when the size has just
                    // changed.
                    return true;
                }
            });
        }
    }

    /**
     * In Glide 3, SOURCE caches only the original downloaded data, and transformations are applied
     * again on each load.
     */
    public static DiskCacheStrategy getDiskCacheStrategy() {
        return DiskCacheStrategy.SOURCE;
    }

    // Cached images are keyed to the app version, so an update does not reuse older ones
    public static Key getGlideSignature() {
        return new StringSignature(Integer.toString(97));
    }

    /**
     * Each type pairs a toast layout with a duration; only TIP is short.
     */
    public enum ToastType {

        MESSAGE(R.layout.toast_message, false),
        ERROR(R.layout.toast_error, false),
        TIP(R.layout.toast_tip, true);

        final int layoutResId;
        final boolean isShort;

        ToastType(int layoutResId, boolean isShort) {
            this.layoutResId = layoutResId;
            this.isShort = isShort;
        }
    }

    private static HashSet<String> allowedIds = new HashSet<>();

    static {
        allowedIds.add("2a86d7616b810aba");
    }

}
