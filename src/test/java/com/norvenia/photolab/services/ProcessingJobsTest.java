/*
 * Exercises the upload, URL check, processing and save-to-gallery services under Robolectric
 * against the server from JobHost.server(), with native graphics so images carry real pixels.
 * upload starts CacheAndUpload and keeps its controller in the uploader field. process later binds
 * OpeProcessor to that running uploader, so a test must upload before it processes. Results come
 * back through the recents table, EventBus sticky events, toasts and notifications, which the
 * tests poll with JobHost.await. processError calls OpeApi directly to catch the thrown exception,
 * and assertShown checks that it reaches the user as a toast.
 */
package com.norvenia.photolab.services;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.photo;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Upload and its HEAD check, the processing call and its errors, save to gallery. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts only once the server setting is given
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the photo the app re-encodes for upload keeps its face
public class ProcessingJobsTest {
    private StandInServer server;
    private Context context;
    /**
     * Set by upload, and in one test directly by startNext. process dereferences it, so it must be
     * set before process is called.
     */
    private ServiceController<CacheAndUpload> uploader;

    @Before
    public void setUp() throws Exception {
        // Runs before app(), because with lazy loading the application is created only when app()
        // runs.
        server = JobHost.server();
        context = app();
    }

    @After
    public void tearDown() {
        JobHost.stop(server);
    }

    @Test
    public void uploadStoresTheServersUrlAmongRecents() throws Exception {
        // A generated 600 by 800 photo on disk. upload returns only once the recents table holds a
        // server URL for it.
        Uri local = Uri.fromFile(photo(new File(context.getFilesDir(), "up.jpg"), 600, 800));
        Uri remote = upload(local);
        // Stored files are served under base()/files/, so the returned URL must start there, and
        // the URL itself is the failure message.
        assertTrue(remote.toString(), remote.toString().startsWith(server.base() + "/files/"));
        // getFileForUri gives the copy that CacheAndUpload wrote into its cache. A non-empty file
        // shows the write finished.
        assertTrue(new File(RecentImageSource.getInstance(context).getFileForUri(local).getPath()).length() > 0); // the cached JPEG
        // A HEAD request through checkUrlExists must report the uploaded URL as present.
        assertTrue(RemoteRecentCheckerService.checkUrlExists(context, OkHttpUtils.createClient(), remote, null, AnalyticsEvent.ProcessingStage.Check));
    }

    @Test
    public void remoteCheckDropsAGoneUrlAndUploadsAgain() throws Exception {
        Uri local = Uri.fromFile(photo(new File(context.getFilesDir(), "gone.jpg"), 600, 800));
        RecentImageSource recents = RecentImageSource.getInstance(context);
        // Seeds recents with a server URL that was never uploaded, so the HEAD check fails for it.
        recents.putRemote(local, Uri.parse(server.base() + "/files/gone.jpg"));
        RemoteRecentCheckerService.startCheck(context, local, null);
        startNext(RemoteRecentCheckerService.class); // HEAD answers 404
        // The re-upload is queued only after the failed check, so the two startNext calls must
        // stay in this order.
        uploader = startNext(CacheAndUpload.class); // the re-upload, relayed by ServiceLauncherBroadcastReceiver
        // Waits for a remote URL that is set and is no longer the seeded gone.jpg. Checking only
        // for non-null would pass at once on the old entry.
        await(() -> recents.getRemoteUri(local) != null && !recents.getRemoteUri(local).toString().endsWith("/gone.jpg"));
        assertTrue(RemoteRecentCheckerService.checkUrlExists(context, OkHttpUtils.createClient(), recents.getRemoteUri(local), null, AnalyticsEvent.ProcessingStage.Check));
    }

    @Test
    public void processingDownloadsTheResultAndPostsIt() throws Exception {
        Uri local = Uri.fromFile(photo(new File(context.getFilesDir(), "face.jpg"), 600, 800));
        Uri remote = upload(local);
        // 1334 is the template DatabaseTest checks as unlocked.
        TemplateModel template = new DbHelper(context).getTemplate(1334);
        BaseEvent event = process(template, new CropNRotateModel(new ImageUriPair(local, null, null), false));
        assertTrue(String.valueOf(event), event instanceof ProcessingResultEvent);
        ProcessingResultEvent result = (ProcessingResultEvent) event;
        assertTrue(result.remote.toString().startsWith(server.base() + "/files/"));
        assertTrue(!result.remote.equals(remote)); // a new image made by the server
        assertTrue(new File(result.local.getPath()).length() > 0); // downloaded
        // The returned emotion must carry a name, but its value is not checked.
        assertNotNull(result.emotion.name);
        // The first template listed in the result must be the one that was processed.
        assertEquals(template.id, result.templates.get(0).id);
    }

    @Test
    public void processingErrorsReachTheUserAsTheirMessages() throws Exception {
        File blank = new File(context.getFilesDir(), "flat.jpg");
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", blank); // one flat colour: no face to find
        Uri flat = Uri.fromFile(blank);
        // One ProcessingModel for template 1334 is reused for all three direct OpeApi calls in
        // this test.
        ProcessingModel model = new ProcessingModel(context, new DbHelper(context).getTemplate(1334));
        // upload(flat) runs first, so the image has a real server URL and the missing face is the
        // only fault left.
        Exception noFace = processError(model, new ImageProcessModel(flat, upload(flat), null, 0, 0));
        assertEquals(NoFace.class, noFace.getClass());
        ErrorLocalization.showError(context, "test", noFace);
        // NoFace shows a string resource. The errors checked with assertShown instead show their
        // own exception message.
        assertEquals(context.getString(R.string.error_opeapi_no_face), toast());

        Uri local = Uri.fromFile(photo(new File(context.getFilesDir(), "err.jpg"), 600, 800));
        Uri remote = upload(local);
        // A template built here rather than read from the database, with id 9999 and the name
        // no_such_fx.
        TemplateModel unknown = new TemplateModel(9999, "x", false, false, 1, new float[]{1}, false, false, null, "no_such_fx", 0);
        BaseEvent event = process(unknown, new CropNRotateModel(new ImageUriPair(local, null, null), false));
        assertTrue(String.valueOf(event), event instanceof ProcessingErrorEvent);
        // This error arrives inside the sticky ProcessingErrorEvent rather than being thrown.
        assertShown(((ProcessingErrorEvent) event).error, NoSuchTemplate.class);

        // left 0.8 is greater than right 0.2, so the rectangle is inverted and must fail as
        // InvalidRectangle.
        ImageProcessModel badRect = new ImageProcessModel(local, remote, new RectF(0.8f, 0, 0.2f, 1), 0, 0);
        // A files URL the server never stored, which must fail as ImageUrlNotFound.
        ImageProcessModel notStored = new ImageProcessModel(local, Uri.parse(server.base() + "/files/none.jpg"), null, 0, 0);
        assertShown(processError(model, badRect), InvalidRectangle.class);
        assertShown(processError(model, notStored), ImageUrlNotFound.class);
    }

    @Test
    public void saveToGalleryWritesThePictureAndNotifies() throws Exception {
        JobHost.MediaStoreHost.install();
        // Marks external storage as mounted so the write to the public Pictures folder below can
        // happen.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File result = photo(new File(context.getCacheDir(), "cache.jpg"), 400, 400);
        Intent intent = new Intent(context, DownloadToGallery.class).setData(Uri.fromFile(result));
        // The cached file URI is the intent's data. The save completes after startCommand returns,
        // so completion is detected through the notification.
        org.robolectric.Robolectric.buildService(DownloadToGallery.class, intent).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also checking the title makes the wait pass only when that notification shows
        // downloaded_title, not on any notification under the id.
        await(() -> shadowOf(notifications).getNotification(1954869360) != null
                && context.getString(R.string.downloaded_title).equals(shadowOf(shadowOf(notifications).getNotification(1954869360)).getContentTitle()));
        // Exactly one non-empty .jpg must be in the app's Pictures subfolder, so a leftover file
        // would break the count.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Emolfi").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    /** Posts the photo as the app does before processing; the URL the server gave, from the recents table. */
    private Uri upload(Uri local) throws Exception {
        // Each upload gets a fresh session id, and Upload_1 is the ProcessingStage passed along
        // with it.
        CacheAndUpload.startUpload(context, BaseEvent.newSessionId(), new ImageUriPair(local, null, null), false, null, AnalyticsEvent.ProcessingStage.Upload_1);
        // Kept in uploader so that process can later bind to this same service instance.
        uploader = startNext(CacheAndUpload.class);
        // The remote URL appears in recents only when the upload finishes, so it is polled for.
        await(() -> RecentImageSource.getInstance(context).getRemoteUri(local) != null);
        return RecentImageSource.getInstance(context).getRemoteUri(local);
    }

    /** Runs the processing service as the result screen starts it; its sticky result or error event. */
    private BaseEvent process(TemplateModel template, CropNRotateModel photo) throws Exception {
        // the processing service binds to the running uploader
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(context, CacheAndUpload.class),
                uploader.get().onBind(new Intent(context, CacheAndUpload.class)));
        // A fresh session id lets the check below tell this run's sticky event apart from any left
        // by an earlier call.
        double session = BaseEvent.newSessionId();
        OpeProcessor.startProcessing(context, session, template, new CropNRotateModel[]{photo});
        startNext(OpeProcessor.class);
        final EventBus bus = EventBus.getDefault();
        // Either event type ends the wait. If both are present, the result event is returned.
        await(() -> bus.getStickyEvent(ProcessingResultEvent.class) != null || bus.getStickyEvent(ProcessingErrorEvent.class) != null);
        BaseEvent event = bus.getStickyEvent(ProcessingResultEvent.class);
        event = event != null ? event : bus.getStickyEvent(ProcessingErrorEvent.class);
        // The delta is zero, so the double session id must match exactly.
        assertEquals(session, event.getSessionId(), 0);
        return event;
    }

    private Exception processError(ProcessingModel model, ImageProcessModel image) throws IOException, InterruptedException {
        try {
            // Calls OpeApi directly with width 640 and a new Emotion, so the exception comes
            // straight from the API call rather than through a service and its event.
            new OpeApi(null).process(context, model.getApiType(), new ImageProcessModel[]{image}, model, 640, null, new Emotion());
        } catch (Exception e) {
            return e;
        }
        // Reached only if process returned without throwing. The return after it only satisfies
        // Java's rule that the method return a value.
        fail("processed");
        return null;
    }

    /** The error is of the type and reaches the user as the toast that ErrorLocalization shows. */
    private void assertShown(Throwable error, Class<?> type) {
        assertEquals(type, error.getClass());
        ErrorLocalization.showError(context, "test", error);
        // The toast must show exactly the exception message, and that message must contain the
        // exception's code.
        assertEquals(error.getMessage(), toast());
        assertTrue(toast().contains(((com.norvenia.photo.opeapi.exceptions.OpeApiException) error).code));
    }

    private static String toast() {
        // Only the most recent toast is read, so each showError must be checked before the next
        // one is shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }
}
