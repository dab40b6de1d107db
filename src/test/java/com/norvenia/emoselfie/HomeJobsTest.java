/*
 * Runs Home-side flows under Robolectric with the server and application from JobHost: the About
 * screen's feedback mail and hidden menu, a photo taken on Home through upload, processing, the
 * share screen and an emotion change, and the recents list on Home. setUp stores the tutorial flag
 * as false and grants camera and storage permissions before each test; tearDown stops the server.
 * PhotoCamera replaces Camera.takePicture so a capture returns the bytes in its static jpeg field.
 * The static helpers process, shown and awaitStarted carry a result intent through the services it
 * waits for up to the share screen.
 */
package com.norvenia.emoselfie;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.idle;
import static com.norvenia.photolab.JobHost.photo;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvenia.emoselfie.fragment.ChooseEmotionDialogFragment;
import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.sync.SyncConfigService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The About screen, a photo from Home's camera preview, and the recents list on Home. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = HomeJobsTest.PhotoCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the photo the app re-encodes for upload keeps its face
public class HomeJobsTest {
    private StandInServer server;
    private Context context;

    /** Robolectric's camera, whose picture is a real JPEG (its own gives an empty one). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * takePicture passes this array to the JPEG callback as is; being static, a value set by
         * one test stays for later ones unless overwritten.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Only the JPEG callback is called, with a null camera; the shutter and raw callbacks
            // are ignored.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = JobHost.server();
        context = app();
        // The tutorial flag is stored as false before any activity is built; commit writes it
        // synchronously, unlike apply.
        context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit().putBoolean("app_first_run_show_tutorial", false).commit();
        // Permissions are granted before any screen is built, so each test starts with them
        // already held.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        JobHost.stop(server);
    }

    @Test
    public void aboutShowsVersionMailsFeedbackAndItsHiddenMenuSwitchesTheConfigServer() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, AboutActivity.createIntent(context)).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("1.0.2"));
        about.findViewById(R.id.leave_feedback).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Replacing "@" with "%40" lets one expected string match the address whether or not the
        // intent's data encodes it.
        assertEquals("mailto:support%40mail.example", mail.getDataString().replace("@", "%40"));

        View egg = about.findViewById(R.id.easterEgg);
        // Ten two-finger taps on the easterEgg view open the hidden menu; getLatestDialog returns
        // the most recently shown dialog.
        for (int i = 0; i < 10; i++) egg.dispatchTouchEvent(twoFingerTap());
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertFalse(SyncConfigService.getUseTestUrl(context));
        // Clicking the first item must switch SyncConfigService's stored setting from false to
        // true.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue(SyncConfigService.getUseTestUrl(context));
    }

    @Test
    public void aPhotoTakenOnHomeIsKeptUploadedProcessedAndShown() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // photo() writes a 600x800 image to the cache dir, and its bytes become what the patched
        // takePicture delivers.
        PhotoCamera.jpeg = Files.readAllBytes(photo(new File(context.getCacheDir(), "shot.jpg"), 600, 800).toPath());
        HomeActivity home = home();
        home.findViewById(R.id.capture_button).performClick();

        // awaitStarted matches by class-name prefix, so a Portrait variant of ResultActivity also
        // counts.
        Intent result = awaitStarted(home, ResultActivity.class);
        Uri shot = ((com.norvenia.photolab.models.CropNRotateModel) result.getParcelableArrayExtra(
                com.norvenia.photolab.models.CropNRotateModel.EXTRA)[0]).uriPair.localUri;
        // The first crop model's local URI must point to a non-empty file, the photo the capture
        // saved.
        assertTrue(new File(shot.getPath()).length() > 0);
        assertTrue(RecentImageSource.getInstance(context).getFileForUri(shot) != null); // kept as a recent
        // process binds CacheAndUpload, runs OpeProcessor and builds the ShareActivity the result
        // screen starts.
        ShareActivity share = process(result);
        share.findViewById(R.id.emotion_wrong).performClick(); // shown: the server offered other emotions
        idle();
        DialogFragment choose = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag(ChooseEmotionDialogFragment.TAG);
        ListView emotions = ((AlertDialog) choose.getDialog()).getListView();
        String chosen = emotions.getAdapter().getItem(0).toString();
        // Picking the first emotion starts ResultActivity again; shown runs processing once more,
        // and the new share screen must name that emotion through R.string.detected_emotion.
        emotions.performItemClick(null, 0, 0);
        ShareActivity again = shown(awaitStarted(share, ResultActivity.class)); // processed again with it
        assertEquals(again.getString(R.string.detected_emotion, chosen), ((TextView) again.findViewById(R.id.emotion_text)).getText().toString());
    }

    @Test
    public void recentsAreListedATapProcessesAndSelectedOnesAreDeleted() throws Exception {
        RecentImageSource recents = RecentImageSource.getInstance(context);
        Uri first = Uri.fromFile(photo(new File(context.getFilesDir(), "r1.jpg"), 300, 400));
        Uri second = Uri.fromFile(photo(new File(context.getFilesDir(), "r2.jpg"), 300, 400));
        // Each URI is stored as both its own source and its cached copy.
        recents.putFile(first, first); // kept as CacheAndUpload keeps a photo it cached
        recents.putFile(second, second);
        HomeActivity home = home();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recent_list);
        // The adapter fills asynchronously, so the test waits for both items before layout gives
        // the list a 1080x1920 size and creates the child views read by getChildAt.
        await(() -> list.getAdapter().getItemCount() == 2);
        layout(list);

        list.getChildAt(0).performClick();
        Intent result = awaitStarted(home, ResultActivity.class);
        assertNotNull(result.getParcelableArrayExtra(com.norvenia.photolab.models.CropNRotateModel.EXTRA));
        boolean upload = false;
        // Drains every service start intent recorded by the application; the flag stays true once
        // any of them names CacheAndUpload.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            upload |= CacheAndUpload.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(upload);

        // A long click on the second item shows the delete FAB; clicking it must leave one item in
        // the list.
        list.getChildAt(1).performLongClick();
        assertEquals(View.VISIBLE, home.getDeleteFab().getVisibility());
        home.getDeleteFab().performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    /** The result screen as Home started it, with the upload and processing services it waits for, up to the share screen. */
    static ShareActivity process(Intent resultIntent) throws Exception {
        // Registering the started service's binder makes a later bindService for CacheAndUpload
        // connect to this same instance, as ResultActivity needs before shown runs.
        ServiceController<CacheAndUpload> uploader = startNext(CacheAndUpload.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CacheAndUpload.class),
                uploader.get().onBind(new Intent(app(), CacheAndUpload.class)));
        return shown(resultIntent);
    }

    /** The result screen with the processing service it waits for (the photo uploaded), up to the share screen. */
    static ShareActivity shown(Intent resultIntent) throws Exception {
        // The class comes from the intent, which may name a ResultActivity subclass; the cast
        // fails if it names anything else.
        ResultActivity result = (ResultActivity) Robolectric.buildActivity(screen(resultIntent), resultIntent).setup().get();
        startNext(OpeProcessor.class);
        Intent share = awaitStarted(result, ShareActivity.class);
        // The processing result handed to the share screen must carry a local file.
        assertNotNull(((ProcessingResultEvent) share.getParcelableExtra(ProcessingResultEvent.TAG)).local);
        return (ShareActivity) Robolectric.buildActivity(screen(share), share).setup().get();
    }

    static Class<? extends android.app.Activity> screen(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
    }

    static Intent awaitStarted(android.app.Activity from, Class<?> type) throws Exception {
        // A one-element array lets the lambda record the match, since locals a lambda captures
        // must be effectively final.
        final Intent[] found = new Intent[1];
        await(() -> {
            // Each poll consumes every intent started so far; non-matching ones are dropped and a
            // later match overwrites an earlier one.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().startsWith(type.getName())) found[0] = i; // or its Portrait variant
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Home from the launcher, past its wait for the config sync (at most 9 s). */
    private HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher()).setup().get();
        // Advances the main looper by 10 s of clock time, past Home's wait of at most 9 s for the
        // config sync.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        return home;
    }

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Builds ACTION_POINTER_DOWN for pointer index 1 of two pointers, both at (0,0); shifting 1 by
     * ACTION_POINTER_INDEX_SHIFT encodes that index into the action, and the second pointer's id
     * is set to 1 so the two ids differ.
     */
    private static MotionEvent twoFingerTap() {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
