/*
 * Collects the app's analytics reporting in one static facade: most public methods turn a UI,
 * processing, push, ad or composition occurrence into a named event whose key-value fields are
 * assembled with EventParams.builder() and handed to the VMAnalyticManager singleton. Nested enums
 * supply the fixed strings sent in those fields, and ProcessingType and ProcessingStage can also
 * travel in a Parcel by ordinal. A few static fields carry context from one call to the next.
 * compositionList and compositionListLoad store the feed type, and compositionTemplateSelected
 * stores the position, both of which later composition events report. refreshResult advances a
 * counter that other template events send as legacyId. Foreground, suppression and interstitial
 * flags are public static state that the small lifecycle methods here raise and lower.
 */
package com.norvenia.photolab.utils.analytics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.format.DateUtils;

import com.norvenia.neuro.fragment.FeedFragment;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionAnalyticsInfo;
import com.norvenia.photolab.models.ProcessingAnalyticsInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.vmanalytics.EventParams;
import com.norvenia.photolab.utils.vmanalytics.VMAnalyticManager;
import com.norvenia.stickers.utils.StickerAnalyticsTracker;

import java.util.ArrayList;

/**
 * Holds no instance state; every member is static, so the stored fields below are shared by all
 * callers.
 */
public class AnalyticsEvent {

    public static final String TAG = Utils.getClassTag(AnalyticsEvent.class);

    /**
     * Counter sent as the legacyId of template_before_apply and of the emotion variant of
     * template_after_apply. It starts at 1, refreshResult raises it by one before sending, and
     * resetLegacyIdCounter puts it back to 1; e.g. a reset followed by two refreshes makes both of
     * those events send "3".
     */
    private static int legacyIdCounter = 1;

    /**
     * Set to true by onEnterForeground and to false by onEnterBackground. pushReceived declares
     * its own inForeground parameter, which shadows this field inside that method.
     */
    public static boolean inForeground = false;
    /**
     * Raised by suppress and cleared whenever onEnterForeground runs, so a suppression lasts only
     * until the next return to the foreground.
     */
    public static boolean suppressed = false;
    /**
     * Raised by setPendingStart and cleared by suppress; no other method in this class changes it.
     */
    public static boolean pendingStart = false;

    /**
     * Last value given as the third argument of compositionTemplateSelected, not its
     * templatePosition. compositionBeforeApply, compositionAfterApply and compositionLike send
     * this stored value, so they reflect the most recent selection; it is 0 until the first
     * selection.
     */
    public static int position = 0;
    /**
     * Feed type last passed to compositionList or compositionListLoad, starting as RECENT.
     * compositionAfterApply and compositionLike send it as tabLegacyId, so those events carry
     * whichever feed was listed most recently.
     */
    private static FeedFragment.FeedType feedType = FeedFragment.FeedType.RECENT;

    /**
     * Both lifecycle callbacks have empty bodies, so passing this instance where a
     * StickerAnalyticsTracker is expected records nothing.
     */
    public static final StickerAnalyticsTracker STICKER_TRACKER = new StickerAnalyticsTracker() {

        @Override
        public void onStart(Activity activity) {
        }

        @Override
        public void onStop(Activity activity) {
        }

    };

    /**
     * Returning to the foreground also lifts any suppression set by suppress; pendingStart is left
     * as it was.
     */
    public static void onEnterForeground() {
        inForeground = true;
        suppressed = false;
    }

    /**
     * Only inForeground changes; suppressed and pendingStart keep their values.
     */
    public static void onEnterBackground() {
        inForeground = false;
    }

    public static void setPendingStart() {
        pendingStart = true;
    }

    /**
     * Suppressing also cancels an earlier setPendingStart. A later onEnterForeground clears
     * suppressed but does not restore pendingStart.
     */
    public static void suppress() {
        suppressed = true;
        pendingStart = false;
    }

    /**
     * The value string is what tokenInfo sends under "from" to say which path produced the token.
     */
    public enum FcmTokenFrom {
        Sync("sync"),
        Flow("flow"),
        Schedule("schedule");

        public final String value;

        FcmTokenFrom(String v) {
            value = v;
        }
    }

    /**
     * Kind of processing run, carried through a Parcel as its ordinal, so reordering or inserting
     * constants changes which constant an already written ordinal reads back as.
     */
    public enum ProcessingType implements Parcelable {

        Template("template"),
        Teaser("teaser"),
        PostprocessingGif("gif"),
        PostprocessingNeuro("neuro");

        public final String value;

        ProcessingType(String v) {
            value = v;
        }

        @NonNull
        @Override
        public String toString() {
            // Gives the prefixed form, e.g. "ProcessingType.gif" for PostprocessingGif; event
            // fields send the bare value instead, as processFailed does for procType.
            return "ProcessingType." + value;
        }

        /**
         * Teaser is chosen only when the template is locked and Utils.isContextAvailable accepts
         * the context; an unlocked template, or a locked one without a usable context, yields
         * Template. A null template throws NullPointerException, because isLocked is read first.
         */
        public static ProcessingType getProcessingType(Context context, TemplateModel template) {
            return template.isLocked && Utils.isContextAvailable(context) ? Teaser : Template;
        }

        public static ProcessingType getPostprocessingType(TemplateModel postprocessing) {
            // An animated postprocessing template counts as gif, and any other counts as neuro.
            return postprocessing.isAnimated ? PostprocessingGif : PostprocessingNeuro;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the content flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal goes into the parcel; flags are not consulted.
            dest.writeInt(ordinal());
        }

        public static final Creator<ProcessingType> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ProcessingType>() {
            @Override
            public ProcessingType createFromParcel(Parcel in, ClassLoader loader) {
                // Reads back the int written by writeToParcel and indexes values(); an int outside
                // 0..3 throws ArrayIndexOutOfBoundsException rather than returning null.
                return ProcessingType.values()[in.readInt()];
            }

            @Override
            public ProcessingType[] newArray(int size) {
                return new ProcessingType[size];
            }

        });

    }


    /**
     * Step at which processing stopped; processFailed and compositionProcessFailed send its value
     * as the stage field, suffix included, e.g. Upload_2 sends "upload_2".
     */
    public enum ProcessingStage implements Parcelable {

        Cache("cache"),
        Upload_1("upload_1"),
        Upload_2("upload_2"),
        Upload_3("upload_3"),
        UploadBg_1("upload_bg_1"),
        UploadBg_2("upload_bg_2"),
        UploadBg_3("upload_bg_3"),
        Request("request"),
        Check("check"),
        Check_1("check_1"),
        Check_2("check_2"),
        Check_3("check_3"),
        Download_1("download_1"),
        Download_2("download_2"),
        Download_3("download_3");

        public static final String EXTRA = Utils.getClassTag(AnalyticsEvent.ProcessingStage.class);

        public final String value;

        ProcessingStage(String v) {
            value = v;
        }

        @NonNull
        @Override
        public String toString() {
            return "ProcessingStage." + value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses the same ordinal encoding as ProcessingType, so the order of the constants is
            // part of the parceled form.
            dest.writeInt(ordinal());
        }

        public static final Creator<ProcessingStage> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ProcessingStage>() {
            @Override
            public ProcessingStage createFromParcel(Parcel in, ClassLoader loader) {
                // With fifteen constants, any int outside 0..14 throws
                // ArrayIndexOutOfBoundsException.
                return ProcessingStage.values()[in.readInt()];
            }

            @Override
            public ProcessingStage[] newArray(int size) {
                return new ProcessingStage[size];
            }

        });
    }

    /**
     * compositionLoginSkip sends value under methodOfReturn and accepts a null MethodOfReturn,
     * sending null in that case.
     */
    public enum MethodOfReturn {
        Up("up"),
        Back("back");

        public String value;

        MethodOfReturn(String v) {
            value = v;
        }
    }

    /**
     * compositionLoginSkip sends value as owner; unlike methodOfReturn, a null owner there throws
     * NullPointerException.
     */
    public enum LoginScreenOwner {
        PhotoLab("photolab"),
        Facebook("facebook");

        public String value;

        LoginScreenOwner(String v) {
            value = v;
        }
    }

    /**
     * templateSelected sends this value under the groupName key, not under a key named from.
     */
    public enum TemplateSelectedFrom {
        Tab("tab"),
        Category("category"),
        Composition("composition");

        public final String value;

        TemplateSelectedFrom(String v) {
            value = v;
        }
    }

    /**
     * Shared by categorySelected and tabSelected. Both send value under from, and a null argument
     * throws NullPointerException in either.
     */
    public enum CategorySelectedFrom {
        TAB("tab"),
        DRAWER("drawer"),
        CATEGORIES("categories");

        public final String value;

        CategorySelectedFrom(String v) {
            value = v;
        }
    }

    /**
     * Builds app_become_active from the resolved screen name, up to three MD5 hashes of account
     * names, and the installed version code of com.google.android.gms.
     */
    public static void appBecomeActive(Context context, String className) {

        String screenName = AnalyticsUtils.resolveScreenName(context, className);

        // Capacity 3 matches the three emailsMd5 slots; the loop below never adds a fourth entry.
        final ArrayList<String> list = new ArrayList<>(3);
        // Accounts are read only when Utils.hasMarshmallow() is false; otherwise the list stays
        // empty and all three emailsMd5 fields are sent as null.
        if (!Utils.hasMarshmallow()) {
            try {
                AccountManager accountManager = AccountManager.get(context);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                // Stops after the first three accounts of type "com.google" in the order
                // AccountManager returns them; with five accounts, the last two are never hashed.
                for (int i = 0; i < accounts.length && list.size() < 3; i++) {
                    try {
                        // Each account is hashed inside its own try, so a failing name is skipped
                        // and the next account can still fill the slot; if the second of four
                        // fails, the slots hold the first, third and fourth.
                        list.add(Utils.md5OfString(accounts[i].name));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                // The outer catch covers failures of AccountManager itself, such as a
                // SecurityException, and keeps whatever hashes were collected before it.
                th.printStackTrace();
            }
        }
        int size = list.size();

        // Stays 0 when the package is not found, so playServicesVer 0 means the package lookup
        // failed. Only NameNotFoundException is caught; any other exception propagates.
        int gmsVer = 0;
        try {
            gmsVer = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Slots are filled strictly in list order: with size 2, emailsMd5_0 and emailsMd5_1 carry
        // hashes and emailsMd5_2 is null.
        VMAnalyticManager.getInstance().sendEvent("app_become_active", EventParams.builder()
                .putString("screenName", screenName)
                .putString("emailsMd5_0", size > 0 ? list.get(0) : null)
                .putString("emailsMd5_1", size > 1 ? list.get(1) : null)
                .putString("emailsMd5_2", size > 2 ? list.get(2) : null)
                .putInt("playServicesVer", gmsVer)
                .build());
    }

    /**
     * Sends both the resolved screen name and the raw class name as activityFullName, so the full
     * class reaches the event alongside whatever resolveScreenName produced.
     */
    public static void appEnterBackground(Context context, String className, String reason) {

        String screenName = AnalyticsUtils.resolveScreenName(context, className);

        VMAnalyticManager.getInstance().sendEvent("app_enter_background", EventParams.builder()
                .putString("screenName", screenName)
                .putString("reason", reason)
                .putString("activityFullName", className)
                .build());
    }

    /**
     * Alias taking the same arguments; both names produce a single app_enter_background event.
     */
    public static void enterBackground(Context context, String className, String reason) {
        appEnterBackground(context, className, reason);
    }

    /**
     * Reports the screen that was left, the next screen, the time spent and the orientation; both
     * screen names go through resolveScreenName.
     */
    public static void activitySession(Context context, String className, String nextClassName, long sessionMs, boolean finish) {
        String screenName = AnalyticsUtils.resolveScreenName(context, className);
        String nextScreenName = AnalyticsUtils.resolveScreenName(context, nextClassName);
        // Integer division truncates toward zero: 4500 ms becomes "4" and 999 ms becomes "0".
        final String seconds = Long.toString(sessionMs / DateUtils.SECOND_IN_MILLIS);
        // A portrait-locked device reports "phone" whatever its current configuration. Otherwise
        // ORIENTATION_PORTRAIT gives "v", and every other value, including undefined, gives "h".
        String orientation = Utils.isPortraitLocked(context) ? "phone" : context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "v" : "h";
        VMAnalyticManager.getInstance().sendEvent("activity", EventParams.builder()
                .putString("screenName", screenName)
                .putString("nextScreenName", nextScreenName)
                .putString("durationString", seconds)
                .putString("orientation", orientation)
                .build());
    }

    /**
     * The tag argument is sent under groupName.
     */
    public static void categorySelected(String tag, AnalyticsEvent.CategorySelectedFrom from) {
        VMAnalyticManager.getInstance().sendEvent("category_selected", EventParams.builder()
                .putString("groupName", tag)
                .putString("from", from.value)
                .build());
    }

    /**
     * The tag goes under legacy_id, with an underscore, while the other events in this class use
     * legacyId.
     */
    public static void tabSelected(String tag, AnalyticsEvent.CategorySelectedFrom from) {
        VMAnalyticManager.getInstance().sendEvent("tab_selected", EventParams.builder()
                .putString("legacy_id", tag)
                .putString("from", from.value)
                .build());
    }

    /**
     * from.value is sent under groupName and tabLegacyId under sourceLegacyId; templateLegacyId
     * goes out unchanged, spaces included.
     */
    public static void templateSelected(String templateLegacyId, AnalyticsEvent.TemplateSelectedFrom from, String tabLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("template_selected", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putString("groupName", from.value)
                .putString("sourceLegacyId", tabLegacyId)
                .build());
    }

    /**
     * The legacyId field carries legacyIdCounter as a decimal string, e.g. "1" right after
     * resetLegacyIdCounter.
     */
    public static void templateBeforeApply(String legacyId) {
        VMAnalyticManager.getInstance().sendEvent("template_before_apply", EventParams.builder()
                .putString("legacyId", Integer.toString(legacyIdCounter))
                .build());
    }

    /**
     * Removes a trailing "_result.jpeg" so related events send the shared stem, e.g.
     * "abc_result.jpeg" becomes "abc". Null passes through as null, and a string that is exactly
     * "_result.jpeg" is kept, because the length test is strict.
     */
    private static String stripResultSuffix(String resultUrl) {
        String postfix = "_result.jpeg";
        // Only a match at the very end counts: "abc_result.jpeg.bak" is returned unchanged, and so
        // is "ABC_RESULT.JPEG", because equals is case-sensitive.
        if (resultUrl != null && resultUrl.length() > postfix.length() && resultUrl.substring(resultUrl.length() - postfix.length()).equals(postfix)) {
            resultUrl = resultUrl.substring(0, resultUrl.length() - postfix.length());
        }
        return resultUrl;
    }

    public static void templateAfterApply(String templateLegacyId, boolean success, String resultUrl) {
        // The stripped url goes out as trackingInfo, so this event and saveAndShareButtonTapped
        // report the same stem for one result.
        resultUrl = stripResultSuffix(resultUrl);
        VMAnalyticManager.getInstance().sendEvent("template_after_apply", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putBoolean("success", success)
                .putString("trackingInfo", resultUrl)
                .build());
    }

    /**
     * All spaces are removed from the id, e.g. "Tpl 2 a" becomes "Tpl2a"; a null id throws
     * NullPointerException.
     */
    public static void resultScreenShown(String legacyId) {
        VMAnalyticManager.getInstance().sendEvent("result_screen_shown", EventParams.builder()
                .putString("templateLegacyId", legacyId.replace(" ", ""))
                .build());
    }

    /**
     * Routes a failure by the concrete type of info. Composition failures go to
     * composition_process_failed, and everything else is handled as single-template processing.
     */
    public static void processFailed(AnalyticsInfo info, ProcessingStage stage, @Nullable String statusCode, @Nullable String desc) {
        if (info instanceof CompositionAnalyticsInfo) {
            long compositionId = ((CompositionAnalyticsInfo) info).compositionId;
            // Composition failures carry no template id or step here, so templateLegacyId is
            // passed as null and stepIndex as 0.
            compositionProcessFailed(compositionId, null, 0, stage, statusCode, desc);
        } else {
            // Any info that is not a CompositionAnalyticsInfo must be a ProcessingAnalyticsInfo;
            // any other subclass throws ClassCastException here.
            ProcessingAnalyticsInfo singleInfo = (ProcessingAnalyticsInfo) info;
            // Either postprocessing type selects the postprocessing_filter_process_failed event,
            // while Template and Teaser select process_failed. A null processingType counts as not
            // postprocessing, but reading its value for procType then throws NullPointerException.
            boolean postprocessing = info.processingType == ProcessingType.PostprocessingGif
                    || info.processingType == ProcessingType.PostprocessingNeuro;
            // duration is the milliseconds between singleInfo.startTime and the moment of this
            // call, e.g. a start of 10000 and a current time of 12500 give 2500. numPhotos is sent
            // as null for postprocessing, so only template failures carry a photo count.
            VMAnalyticManager.getInstance().sendEvent(
                    postprocessing ? "postprocessing_filter_process_failed" : "process_failed",
                    EventParams.builder()
                            .putString("templateLegacyId", ((ProcessingAnalyticsInfo) info).templateLegacyId)
                            .putString("stage", stage.value)
                            .putString("statusCode", statusCode)
                            .putString("desc", desc)
                            .putString("procType", info.processingType.value)
                            .putLong("duration", System.currentTimeMillis() - singleInfo.startTime)
                            .putObject("numPhotos", postprocessing ? null : singleInfo.numberOfPhotos)
                            .build());
        }
    }

    /**
     * isCompositionModel is sent as "composition" when true and as null otherwise. The legacyId
     * loses all its spaces and must not be null.
     */
    public static void photoSelected(String legacyId, String from, String localIdentifier, boolean isCompositionModel) {
        VMAnalyticManager.getInstance().sendEvent("photo_selected", EventParams.builder()
                .putString("legacyId", legacyId.replace(" ", ""))
                .putString("from", from)
                .putString("localId", localIdentifier)
                .putString("isCompositionModel", isCompositionModel ? "composition" : null)
                .build());
    }

    /**
     * photosCount is the size as a decimal string, e.g. 12 becomes "12"; albumName is sent as
     * given.
     */
    public static void albumSelected(String legacyId, String albumName, int size) {
        VMAnalyticManager.getInstance().sendEvent("album_selected", EventParams.builder()
                .putString("legacyId", legacyId.replace(" ", ""))
                .putString("albumName", albumName)
                .putString("photosCount", Integer.toString(size))
                .build());
    }

    public static void addToFavorites(@NonNull Activity activity, String legacyId) {

        VMAnalyticManager.getInstance().sendEvent("add_to_favorites", EventParams.builder()
                .putString("legacyId", legacyId.replace(" ", ""))
                .putString("activityName", AnalyticsUtils.getScreenName(activity))
                .build());
    }

    /**
     * activityName is always the constant "Share", and unitId is sent as given.
     */
    public static void fullscreenAdsShown(@NonNull Activity activity, String unitId) {

        VMAnalyticManager.getInstance().sendEvent("fullscreen_ads_shown", EventParams.builder()
                .putString("activityName", "Share")
                .putString("unitId", unitId)
                .build());
    }

    /**
     * Counted as an ads_click with activityName "Share"; mediaId becomes the unitId field.
     */
    public static void shareAdsClick(@NonNull Activity activity, String mediaId) {
        adsClick("Share", mediaId);
    }

    /**
     * Common sink for shareAdsClick, interstitialClick and adClicked. They differ only in the
     * activityName they pass: "Share", the activity's screen name, or an empty string.
     */
    public static void adsClick(String activityName, String unitId) {
        VMAnalyticManager.getInstance().sendEvent("ads_click", EventParams.builder()
                .putString("activityName", activityName)
                .putString("unitId", unitId)
                .build());

    }

    public static void goProBannerShown(String templateLegacyId, String screenName) {
        VMAnalyticManager.getInstance().sendEvent("gopro_banner_shown", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putString("type", screenName)
                .build());
    }

    /**
     * Only the accept event strips spaces from the template id. gopro_banner_shown and
     * gopro_banner_skip send it unchanged, so a null id throws only here.
     */
    public static void goProBannerAccept(String templateLegacyId, String screenName) {
        VMAnalyticManager.getInstance().sendEvent("gopro_banner_accept", EventParams.builder()
                .putString("legacyId", templateLegacyId.replace(" ", ""))
                .putString("type", screenName)
                .build());
    }

    public static void goProBannerSkip(String templateLegacyId, String screenName) {
        VMAnalyticManager.getInstance().sendEvent("gopro_banner_skip", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putString("type", screenName)
                .build());
    }

    public static void fromNotification(String tag) {
        VMAnalyticManager.getInstance().sendEvent("from_notification", EventParams.builder()
                .putString("notificationTag", tag)
                .build());
    }

    public static void navbarOpen() {
        VMAnalyticManager.getInstance().sendEvent("navbar_open", EventParams.builder()
                .build());
    }

    public static void proBannerRequested() {
        VMAnalyticManager.getInstance().sendEvent("gopro_banner_requested", EventParams.builder()
                .build());
    }

    public static void pleaseRate(String tag) {
        VMAnalyticManager.getInstance().sendEvent("please_rate", EventParams.builder()
                .putString("buttonName", tag)
                .build());
    }

    public static void goStore(String from) {
        VMAnalyticManager.getInstance().sendEvent("go_store", EventParams.builder()
                .putString("from", from)
                .build());
    }

    /**
     * Uses dispatchEvent rather than sendEvent, passing the extra flags true and false. updated
     * maps to "updated", and false maps to "created".
     */
    public static void tokenInfo(String fcmToken, boolean updated, FcmTokenFrom from) {
        VMAnalyticManager.getInstance().dispatchEvent("token_info", EventParams.builder()
                .putString("token", fcmToken)
                .putString("isUpdated", updated ? "updated" : "created")
                .putString("from", from.value)
                .build()
                , true, false);
        // Once the event is handed over, the token is also stored through putParam under the key
        // "token".
        VMAnalyticManager.getInstance().putParam("token", fcmToken);
    }

    /**
     * Null-guarded entry: when no token exists, nothing is sent or stored. tokenInfo itself
     * performs no such check.
     */
    public static void tokenInfoIfPresent(String fcmToken, boolean updated, FcmTokenFrom from) {
        if (fcmToken != null) {
            tokenInfo(fcmToken, updated, from);
        }
    }

    public static void photoPersistent(boolean persistent, String localIdentifier) {
        VMAnalyticManager.getInstance().sendEvent("photo_persistent", EventParams.builder()
                .putBoolean("checked", persistent)
                .putString("localIdentifier", localIdentifier)
                .build());
    }

    public static void recentRemoved(String legacyId, String localIdentifier) {
        VMAnalyticManager.getInstance().sendEvent("recent_removed", EventParams.builder()
                .putString("legacyId", legacyId)
                .putString("localIdentifier", localIdentifier)
                .build());
    }

    /**
     * The utm query parameter is stored as the src param before the event goes out.
     * Uri.getQueryParameter returns null when utm is absent and throws
     * UnsupportedOperationException for a non-hierarchical uri.
     */
    public static void deeplinkReceived(Uri data) {
        VMAnalyticManager.getInstance().putParam("src", data.getQueryParameter("utm"));
        VMAnalyticManager.getInstance().sendEvent("deeplink_received", EventParams.builder()
                .putString("received", "true")
                .build());
    }

    /**
     * Shares the deeplink_received event name with deeplinkReceived, with received set to "false";
     * the src param is not touched here.
     */
    public static void deeplinkFailed(final Throwable throwable) {
        VMAnalyticManager.getInstance().sendEvent("deeplink_received", EventParams.builder()
                .putString("received", "false")
                .build());
    }

    /**
     * result passes through stripResultSuffix and is sent as resultUrl, so "abc_result.jpeg"
     * arrives as "abc".
     */
    public static void saveAndShareButtonTapped(String legacyId, String from, String result) {
        result = stripResultSuffix(result);
        VMAnalyticManager.getInstance().sendEvent("save_and_share_button_tapped", EventParams.builder()
                .putString("legacyId", legacyId.replace(" ", ""))
                .putString("from", from)
                .putString("resultUrl", result)
                .build());
    }

    /**
     * Shares the back_button event with backButtonScreen; this form derives screenName from the
     * activity.
     */
    public static void backButton(Activity activity) {
        VMAnalyticManager.getInstance().sendEvent("back_button", EventParams.builder()
                .putString("screenName", AnalyticsUtils.getScreenName(activity))
                .build());
    }

    public static void backButtonDialogShown() {
        VMAnalyticManager.getInstance().sendEvent("back_button_dialog_shown", EventParams.builder()
                .build());
    }

    /**
     * mediaId is sent as unitId and type as reason; only the template id has its spaces removed.
     */
    public static void rewardedDone(String templateLegacyId, String mediaId, String type, String resultUrl) {
        VMAnalyticManager.getInstance().sendEvent("rewarded_done", EventParams.builder()
                .putString("legacyId", templateLegacyId.replace(" ", ""))
                .putString("unitId", mediaId)
                .putString("reason", type)
                .putString("resultUrl", resultUrl)
                .build());
    }

    /**
     * Both ids lose all their spaces and must be non-null; votesCount is sent as the int counter.
     */
    public static void voteShown(String leftTemplateLegacyId, String rightTemplateLegacyId, int votesCount) {
        VMAnalyticManager.getInstance().sendEvent("vote_shown", EventParams.builder()
                .putString("leftTemplateLegacyId", leftTemplateLegacyId.replace(" ", ""))
                .putString("rightTemplateLegacyId", rightTemplateLegacyId.replace(" ", ""))
                .putInt("counter", votesCount)
                .build());
    }

    public static void voteDone(String selectedTemplateLegacyId, String leftTemplateLegacyId, String rightTemplateLegacyId, int votesCount) {
        VMAnalyticManager.getInstance().sendEvent("vote_done", EventParams.builder()
                .putString("selectedTemplateLegacyId", selectedTemplateLegacyId.replace(" ", ""))
                .putString("leftTemplateLegacyId", leftTemplateLegacyId.replace(" ", ""))
                .putString("rightTemplateLegacyId", rightTemplateLegacyId.replace(" ", ""))
                .putInt("counter", votesCount)
                .build());
    }

    /**
     * v1, v2 and action are passed through under the same keys in all four push events:
     * pushext_received, pushext_download_done, push_received and push_error.
     */
    public static void pushExtReceived(final boolean valid, final String v1, final String v2, final String action) {

        VMAnalyticManager.getInstance().sendEvent("pushext_received", EventParams.builder()
                .putBoolean("valid", valid)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .build());
    }

    public static void pushExtDownloadDone(final boolean success, final String v1, final String v2, final String action) {

        VMAnalyticManager.getInstance().sendEvent("pushext_download_done", EventParams.builder()
                .putBoolean("downloaded", success)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .build());
    }

    /**
     * The inForeground parameter shadows the static field of the same name, so isAppInForeground
     * is exactly the value the caller passes.
     */
    public static void pushReceived(final boolean inForeground, final String v1, final String v2, final String action) {

        VMAnalyticManager.getInstance().sendEvent("push_received", EventParams.builder()
                .putBoolean("isAppInForeground", inForeground)
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .build());
    }

    /**
     * Tri-state flag: true sends "1", false sends "0", and null sends null, whereas push_received
     * sends a boolean.
     */
    public static void pushError(@Nullable Boolean inForeground, final String v1, final String v2, final String action, String error, final String linkType) {

        VMAnalyticManager.getInstance().sendEvent("push_error", EventParams.builder()
                .putString("isAppInForeground", inForeground == null ? null : (inForeground ? "1" : "0"))
                .putString("v1", v1)
                .putString("v2", v2)
                .putString("action", action)
                .putString("error", error)
                .putString("linkType", linkType)
                .build());
    }

    public static void photoUploaded(int code, String url, String localIdentifier) {
        // Reduce the url to its file name without extension
        try {
            // Keeps what lies between the last '/' and the last '.', e.g. "photos/123/img.jpg"
            // gives "img" and "a/b.tar.gz" gives "b.tar". When there is no '.', or the last '.'
            // comes before the last '/', substring throws, the assignment never happens, and the
            // full url is sent unchanged.
            url = Utils.isEmptyText(url) ? null : url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        } catch (Throwable th) {/*ignored*/}

        VMAnalyticManager.getInstance().sendEvent("photo_uploaded", EventParams.builder()
                .putInt("httpStatusCode", code)
                .putString("url", url)
                .putString("localIdentifier", localIdentifier)
                .build());
    }

    /**
     * head true sends "head" and false sends "get" in the isHead field; configReceived uses the
     * same mapping.
     */
    public static void configRequest(boolean head) {
        VMAnalyticManager.getInstance().sendEvent("config_request", EventParams.builder()
                .putString("isHead", head ? "head" : "get")
                .build());
    }

    public static void configReceived(boolean head, String configId, int code) {
        VMAnalyticManager.getInstance().sendEvent("config_received", EventParams.builder()
                .putString("isHead", head ? "head" : "get")
                .putString("configId", configId)
                .putInt("httpStatusCode", code)
                .build());
    }

    public static void textAddStart(String templateLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("text_add_start", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .build());
    }

    public static void textAddRemoved(String templateLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("text_add_removed", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .build());
    }

    public static void textAddDone(String templateLegacyId, int textCount, int resultTextLen) {
        VMAnalyticManager.getInstance().sendEvent("text_add_done", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putInt("result_text_length", resultTextLen)
                .build());
    }

    public static void postprocessingButtonTapped(String templateLegacyId, String from, String trackingInfo) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_button_tapped", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("from", from)
                .putString("trackingInfo", trackingInfo)
                .build());
    }

    /**
     * The postprocessing_filter events share the templateLegacyId, postprocessingTemplateLegacyId,
     * tabLegacyId, tabPosition and trackingInfo keys. before_apply, apply and done also carry
     * postprocessingIndex, and cancel does not.
     */
    public static void postprocessingBeforeApply(String templateLegacyId, String postprocessingLegacyId, int postprocessingIndex, String tabLegacyId, int tabPosition,String trackingInfo) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_effect_before_apply", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("postprocessingTemplateLegacyId", postprocessingLegacyId)
                .putInt("postprocessingIndex", postprocessingIndex)
                .putString("tabLegacyId", tabLegacyId)
                .putInt("tabPosition", tabPosition)
                .putString("trackingInfo", trackingInfo)
                .build());
    }

    public static void postprocessingApply(String templateLegacyId, String postprocessingLegacyId, int postprocessingIndex, boolean success, String tabLegacyId, int tabPosition, String trackingInfo) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_effect_apply", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("postprocessingTemplateLegacyId", postprocessingLegacyId)
                .putInt("postprocessingIndex", postprocessingIndex)
                .putBoolean("success", success)
                .putString("tabLegacyId", tabLegacyId)
                .putInt("tabPosition", tabPosition)
                .putString("trackingInfo", trackingInfo)
                .build());
    }

    /**
     * processingTime is supplied by the caller and sent as a long; this method does not measure
     * anything itself.
     */
    public static void postprocessingDone(String templateLegacyId, String postprocessingLegacyId, int postprocessingIndex, long processingTime, String tabLegacyId, int tabPosition, String trackingInfo) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_done", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("postprocessingTemplateLegacyId", postprocessingLegacyId)
                .putInt("postprocessingIndex", postprocessingIndex)
                .putLong("processingTime", processingTime)
                .putString("tabLegacyId", tabLegacyId)
                .putInt("tabPosition", tabPosition)
                .putString("trackingInfo", trackingInfo)
                .build());
    }

    public static void postprocessingCancel(String templateLegacyId, String postprocessingLegacyId, String tabLegacyId, int tabPosition, String trackingInfo) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_cancel", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("postprocessingTemplateLegacyId", postprocessingLegacyId)
                .putString("tabLegacyId", tabLegacyId)
                .putInt("tabPosition", tabPosition)
                .putString("trackingInfo", trackingInfo)
                .build());
    }

    /**
     * Kind.EFFECTS is sent as "effect", and every other kind, null included, is sent as "gif".
     */
    public static void postprocessingTabSelected(String templateLegacyId, String tabLegacyId, int tabPosition, Postprocessing.Kind kind) {
        VMAnalyticManager.getInstance().sendEvent("postprocessing_filter_tab_selected", EventParams.builder()
                .putString("templateLegacyId", templateLegacyId)
                .putString("tabLegacyId", tabLegacyId)
                .putInt("tabPosition", tabPosition)
                .putString("postprocessingKind", kind == Postprocessing.Kind.EFFECTS ? "effect" : "gif")
                .build());
    }

    /**
     * like true sends "like" and false sends "create"; the skip and done events use the same
     * mapping.
     */
    public static void compositionLoginShown(boolean like) {
        VMAnalyticManager.getInstance().sendEvent("composition_login_shown", EventParams.builder()
                .putString("like", like ? "like" : "create")
                .build());
    }

    /**
     * methodOfReturn may be null and is then sent as null; owner must not be null.
     */
    public static void compositionLoginSkip(boolean like, MethodOfReturn methodOfReturn, LoginScreenOwner owner) {
        VMAnalyticManager.getInstance().sendEvent("composition_login_skip", EventParams.builder()
                .putString("like", like ? "like" : "create")
                .putString("methodOfReturn", methodOfReturn == null ? null : methodOfReturn.value)
                .putString("owner", owner.value)
                .build());
    }

    /**
     * from is a constant here, and the other profile strings are sent exactly as passed.
     */
    public static void compositionLoginDone(boolean like, String email, String userId, String name, String gender, String age) {
        VMAnalyticManager.getInstance().sendEvent("composition_login_done", EventParams.builder()
                .putString("like", like ? "like" : "create")
                .putString("from", "facebook")
                .putString("email", email)
                .putString("userId", userId)
                .putString("name", name)
                .putString("gender", gender)
                .putString("age", age)
                .build());
    }

    /**
     * position is the static field last set by compositionTemplateSelected, not a value passed to
     * this method.
     */
    public static void compositionBeforeApply(long compositionId) {
        VMAnalyticManager.getInstance().sendEvent("composition_before_apply", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putInt("position", position)
                .build());
    }

    public static void compositionProcessingStart(long compositionId, String templateLegacyId, int stepIndex) {
        VMAnalyticManager.getInstance().sendEvent("composition_processing_start", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("templateLegacyId", templateLegacyId)
                .putInt("stepIndex", stepIndex)
                .build());
    }

    public static void compositionProcessingFinish(long compositionId, String templateLegacyId, int stepIndex, boolean success) {
        VMAnalyticManager.getInstance().sendEvent("composition_processing_finish", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("templateLegacyId", templateLegacyId)
                .putInt("stepIndex", stepIndex)
                .build());
    }

    /**
     * Besides stripping the url, adds the stored position and, as tabLegacyId, the feed type from
     * the last compositionList or compositionListLoad call.
     */
    public static void compositionAfterApply(long compositionId, boolean success, String resultUrl) {
        resultUrl = stripResultSuffix(resultUrl);
        VMAnalyticManager.getInstance().sendEvent("composition_after_apply", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putBoolean("success", success)
                .putString("resultUrl", resultUrl)
                .putInt("position", position)
                .putString("tabLegacyId", FeedFragment.FeedType.toString(feedType))
                .build());
    }

    /**
     * processFailed calls this with a null templateLegacyId and a stepIndex of 0. stage must be
     * non-null, because its value is read.
     */
    public static void compositionProcessFailed(long compositionId, String templateLegacyId, int stepIndex, ProcessingStage stage, String statusCode, String description) {
        VMAnalyticManager.getInstance().sendEvent("composition_process_failed", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("templateLegacyId", templateLegacyId)
                .putInt("stepIndex", stepIndex)
                .putString("stage", stage.value)
                .putString("statusCode", statusCode)
                .putString("description", description)
                .build());
    }

    public static void compositionAddText(long compositionId, int layer) {
        VMAnalyticManager.getInstance().sendEvent("composition_add_text", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putInt("layer", layer)
                .build());
    }

    public static void compositionSaveAndShareButtonTapped(long compositionId, String from, String resultUrl) {
        resultUrl = stripResultSuffix(resultUrl);
        VMAnalyticManager.getInstance().sendEvent("composition_save_and_share_button_tapped", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("from", from)
                .putString("resultUrl", resultUrl)
                .build());
    }

    public static void compositionList(FeedFragment.FeedType type) {
        // Storing the type before sending lets compositionAfterApply and compositionLike report it
        // later.
        AnalyticsEvent.feedType = type;
        VMAnalyticManager.getInstance().sendEvent("composition_list", EventParams.builder()
                .putString("feedType", FeedFragment.FeedType.toString(type))
                .build());
    }

    /**
     * Records the type the same way as compositionList; whichever of the two runs last decides the
     * stored feed type.
     */
    public static void compositionListLoad(FeedFragment.FeedType type) {
        AnalyticsEvent.feedType = type;
        VMAnalyticManager.getInstance().sendEvent("composition_list_load", EventParams.builder()
                .putString("feedType", FeedFragment.FeedType.toString(type))
                .build());
    }

    public static void compositionTemplateShown(long compositionId, String templateLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("composition_template_shown", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("templateLegacyId", templateLegacyId)
                .build());
    }

    /**
     * The third argument is stored for later events, while templatePosition is what this event
     * sends under position; e.g. (7, 2, 5) sends position 2 and stores 5.
     */
    public static void compositionTemplateSelected(long compositionId, int templatePosition, int position) {
        AnalyticsEvent.position = position;
        VMAnalyticManager.getInstance().sendEvent("composition_template_selected", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putInt("position", templatePosition)
                .build());
    }

    public static void compositionShowOriginal(long compositionId, long pressedTime, String from) {
        VMAnalyticManager.getInstance().sendEvent("composition_show_original", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putLong("pressedTime", pressedTime)
                .putString("from", from)
                .build());
    }

    /**
     * Reports the stored position and feed type, whereas compositionUnlike sends only the id.
     */
    public static void compositionLike(long compositionId) {
        VMAnalyticManager.getInstance().sendEvent("composition_like", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putInt("position", position)
                .putString("tabLegacyId", FeedFragment.FeedType.toString(feedType))
                .build());
    }

    public static void compositionUnlike(long compositionId) {
        VMAnalyticManager.getInstance().sendEvent("composition_unlike", EventParams.builder()
                .putLong("compositionId", compositionId)
                .build());
    }

    public static void compositionDelete(long compositionId) {
        VMAnalyticManager.getInstance().sendEvent("composition_delete", EventParams.builder()
                .putLong("compositionId", compositionId)
                .build());
    }

    public static void compositionComplaint(long compositionId) {
        VMAnalyticManager.getInstance().sendEvent("composition_complaint", EventParams.builder()
                .putLong("compositionId", compositionId)
                .build());
    }

    /**
     * success is the int 1 here and 0 in compositionResultUploadFailed. Both use the
     * composition_result_uploaded name, and the Uri object itself is passed through putObject.
     */
    public static void compositionResultUploaded(Uri uri) {
        VMAnalyticManager.getInstance().sendEvent("composition_result_uploaded", EventParams.builder()
                .putInt("success", 1)
                .putObject("uri", uri)
                .build());
    }

    /**
     * On failure the uri key carries the HTTP code as a string, e.g. 413 becomes "413", and a null
     * code sends null.
     */
    public static void compositionResultUploadFailed(Integer code, String description) {
        VMAnalyticManager.getInstance().sendEvent("composition_result_uploaded", EventParams.builder()
                .putInt("success", 0)
                .putString("uri", code == null ? null : Integer.toString(code.intValue()))
                .putString("description", description)
                .build());
    }

    /**
     * Packs up to six template titles, then text-layer markers, into the six legacyId fields, with
     * templates taking precedence. With 2 templates and 3 texts the slots are t0, t1, three
     * "-text&text-" markers and null. With 8 templates and 2 texts, only the first six titles are
     * sent and no marker.
     */
    public static void compositionCreate(long compositionId, ArrayList<TemplateModel> templates, int textCount) {
        // Slots the loops do not reach stay null and are sent as null.
        String[] legacyIds = new String[6];
        // Clamping to 6 keeps the first loop inside the array; a null templates list throws
        // NullPointerException here.
        int templatesCount = Math.min(6, templates.size());
        int index;
        for (index = 0; index < templatesCount; index++) {
            legacyIds[index] = templates.get(index).title;
        }
        // Remaining slots are filled with text layers
        int totalCount = Math.min(6, index + textCount);
        for (; index < totalCount; index++) {
            legacyIds[index] = "-text&text-";
        }
        sendCompositionCreate(compositionId, legacyIds[0], legacyIds[1], legacyIds[2], legacyIds[3], legacyIds[4], legacyIds[5]);
    }

    public static void sendCompositionCreate(long compositionId, String legacyId1, String legacyId2, String legacyId3, String legacyId4, String legacyId5, String legacyId6) {
        VMAnalyticManager.getInstance().sendEvent("composition_create", EventParams.builder()
                .putLong("compositionId", compositionId)
                .putString("legacyId1", legacyId1)
                .putString("legacyId2", legacyId2)
                .putString("legacyId3", legacyId3)
                .putString("legacyId4", legacyId4)
                .putString("legacyId5", legacyId5)
                .putString("legacyId6", legacyId6)
                .build());
    }

    /**
     * A null exception sends null in both fields; otherwise the code is converted to a decimal
     * string.
     */
    public static void compositionCreateFailed(HttpException exception) {
        VMAnalyticManager.getInstance().sendEvent("composition_create_failed", EventParams.builder()
                .putString("exceptionCode", exception == null ? null : Integer.toString(exception.code))
                .putString("exceptionDescription", exception != null ? exception.description : null)
                .build());
    }

    public static void adRequestSend(String placementId) {
        VMAnalyticManager.getInstance().sendEvent("ad_request_send", EventParams.builder()
                .putString("placement_id", placementId)
                .build());
    }

    public static void adRequestDone(String placementId, int status, String exceptionCode, String exceptionDescription) {
        VMAnalyticManager.getInstance().sendEvent("ad_request_done", EventParams.builder()
                .putString("placement_id", placementId)
                .putInt("status", status)
                .putString("exceptionCode", exceptionCode)
                .putString("exceptionDescription", exceptionDescription == null ? null : exceptionDescription)
                .build());
    }

    /**
     * Sets the counter back to its initial value of 1, which template_before_apply reports until
     * the next refreshResult.
     */
    public static void resetLegacyIdCounter() {
        legacyIdCounter = 1;
    }

    /**
     * Shorthand for save_and_share with the provider "device".
     */
    public static void saveToDevice(String templateLegacyId, String resultUrl, Emotion emotion) {
        sendSaveAndShare(templateLegacyId, "device", resultUrl, emotion);
    }

    /**
     * Maps the emotion's id and two further fields to the watermark, from and secondSaveToDevice
     * keys, all three null when emotion is null. resultUrl is sent as given.
     */
    private static void sendSaveAndShare(String templateLegacyId, String provider, String resultUrl, Emotion emotion) {

        VMAnalyticManager.getInstance().sendEvent("save_and_share", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putString("provider", provider)
                .putObject("watermark", emotion == null ? null : emotion.id)
                .putObject("from", emotion == null ? null : emotion.norveniaFd)
                .putObject("secondSaveToDevice", emotion == null ? null : emotion.effectsIdFnf)
                .putString("resultUrl", resultUrl)
                .build());

    }

    /**
     * Public path for any provider; saveToDevice is the same call with "device".
     */
    public static void saveAndShare(String templateLegacyId, String provider, String resultUrl, Emotion emotion) {

        sendSaveAndShare(templateLegacyId, provider, resultUrl, emotion);
    }

    /**
     * Uses the template_after_apply name of templateAfterApply, but sets legacyId to
     * legacyIdCounter and adds four emotion fields, all null when emotion is null. trackingInfo is
     * the resultUrl exactly as passed, without stripResultSuffix.
     */
    public static void emotionTemplateAfterApply(String templateLegacyId, boolean success, Emotion emotion, String resultUrl) {

        VMAnalyticManager.getInstance().sendEvent("template_after_apply", EventParams.builder()
                .putString("legacyId", Integer.toString(legacyIdCounter))
                .putBoolean("success", success)
                .putObject("emotion_id", emotion == null ? null : emotion.id)
                .putObject("effectsId", emotion == null ? null : emotion.effectsId)
                .putObject("norveniaFd", emotion == null ? null : emotion.norveniaFd)
                .putObject("effectsIdFnf", emotion == null ? null : emotion.effectsIdFnf)
                .putString("trackingInfo", resultUrl)
                .build());
    }

    /**
     * multiFaces_num is null both when emotion is null and when its count is 0, so only a nonzero
     * count appears, e.g. 3 becomes "3".
     */
    public static void multifaces(Emotion emotion, String resultUrl) {

        VMAnalyticManager.getInstance().sendEvent("multifaces", EventParams.builder()
                .putString("multiFaces_num", emotion == null || emotion.multiFaces == 0 ? null : Integer.toString(emotion.multiFaces))
                .putString("trackingInfo", resultUrl)
                .build());
    }

    /**
     * Same event name as saveAndShareButtonTapped, but here from carries the emotion's effectsId
     * and resultUrl is sent without stripping.
     */
    public static void emotionSaveAndShareButtonTapped(String templateLegacyId, String resultUrl, Emotion emotion) {

        VMAnalyticManager.getInstance().sendEvent("save_and_share_button_tapped", EventParams.builder()
                .putString("legacyId", templateLegacyId.replace(" ", ""))
                .putObject("emotion_id", emotion == null ? null : emotion.id)
                .putObject("from", emotion == null ? null : emotion.effectsId)
                .putString("resultUrl", resultUrl)
                .build());
    }

    /**
     * legacyId is sent under localIdentifier and source under forceEmotion; the emotion fields are
     * null when emotion is null.
     */
    public static int refreshResult(@NonNull String legacyId, @Nullable Emotion emotion, String source) {
        // Increments first, then sends, then returns the new value; starting from 1, the first
        // call returns 2.
        legacyIdCounter++;
        VMAnalyticManager.getInstance().sendEvent("refresh_result", EventParams.builder()
                .putString("localIdentifier", legacyId)
                .putString("forceEmotion", source)
                .putObject("emotion_id", emotion == null ? null : emotion.id)
                .putObject("effectsId", emotion == null ? null : emotion.effectsId)
                .build());

        return legacyIdCounter;
    }

    /**
     * Same back_button event as backButton, for callers that already hold a screen name rather
     * than an Activity.
     */
    public static void backButtonScreen(String screenName) {
        VMAnalyticManager.getInstance().sendEvent("back_button", EventParams.builder()
                .putString("screenName", screenName)
                .build());
    }

    /**
     * Result-screen tracking around an interstitial: interstitialShown from onAdShown until
     * resetResultTracking, trackInterstitialClose while a shown interstitial is open, and
     * resultTracked once resultLoaded has been sent for the current result.
     */
    public static boolean interstitialShown = false;
    /**
     * onAdShown sets it and onAdHidden clears it; resetResultTracking leaves it untouched.
     */
    public static boolean trackInterstitialClose = false;
    /**
     * Set only by resultLoaded and cleared only by resetResultTracking. No method in this class
     * reads it, so repeated resultLoaded calls each still send an event.
     */
    public static boolean resultTracked = false;

    /**
     * Raises both interstitial flags together. onAdHidden lowers only trackInterstitialClose, so
     * interstitialShown stays true after the ad closes until resetResultTracking.
     */
    public static void onAdShown() {
        interstitialShown = true;
        trackInterstitialClose = true;
    }

    public static void onAdHidden() {
        trackInterstitialClose = false;
    }

    /**
     * Reported as an ads_click with the activity's screen name as activityName.
     */
    public static void interstitialClick(@NonNull Activity activity, String unitId) {
        adsClick(AnalyticsUtils.getScreenName(activity), unitId);
    }

    public static void interstitialClose(String templateLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("interstitial_close", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .build());
    }

    /**
     * No activity is given, so activityName is the empty string.
     */
    public static void adClicked(String unitId) {
        adsClick("", unitId);
    }

    public static void linkClicked(@NonNull Activity activity, String linkId) {
        VMAnalyticManager.getInstance().sendEvent("link_clicked", EventParams.builder()
                .putString("activityName", AnalyticsUtils.getScreenName(activity))
                .putString("linkId", linkId)
                .build());
    }

    public static void editorOpened(String templateLegacyId) {
        VMAnalyticManager.getInstance().sendEvent("editor_opened", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .build());
    }

    /**
     * Marks resultTracked before sending; the event goes out on every call, whatever the flag was.
     */
    public static void resultLoaded(String templateLegacyId) {
        resultTracked = true;
        VMAnalyticManager.getInstance().sendEvent("result_loaded", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .build());
    }

    /**
     * position is the argument here, which shadows the static position field; swipesCount is also
     * sent as passed.
     */
    public static void resultClosed(String templateLegacyId, int position, int swipesCount) {
        VMAnalyticManager.getInstance().sendEvent("result_closed", EventParams.builder()
                .putString("legacyId", templateLegacyId)
                .putInt("position", position)
                .putInt("swipesCount", swipesCount)
                .build());
    }

    /**
     * Clears interstitialShown and resultTracked for the next result, but leaves
     * trackInterstitialClose as onAdShown or onAdHidden last set it.
     */
    public static void resetResultTracking() {
        interstitialShown = false;
        resultTracked = false;
    }
}
