/*
 * Drives the app's background services under Robolectric against the server from JobHost.server().
 * Each test checks what the services leave behind: text in the server's event batches, posted
 * notifications, scheduled alarms, saved preferences or database rows. setUp starts the server
 * before taking the application context and then initialises AnalyticsWrapper on that context, and
 * tearDown stops the server. Tests start work through the app's own entry points, run queued
 * services with JobHost.startNext and poll with JobHost.await. Analytics checks go through
 * flushAnalytics, which pushes queued events out, and logged, which searches the batches the
 * server has received.
 */
package com.norvenia.photolab.services;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.photo;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.broadcasts.FcmTokenSenderBroadcastReceiver;
import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/** Analytics batches, push token and display, face finder, recents upkeep. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts only once the server setting is given
public class BackgroundJobsTest {
    /**
     * Its events field holds the received batches, which logged reads while locked on this object.
     */
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must run before app(). In the other order the application would be created before the
        // server setting exists.
        server = JobHost.server();
        context = app();
        // Every test's AnalyticsEvent calls go through this wrapper, so it is set up on the fresh
        // context before the test body runs.
        AnalyticsWrapper.getInstance().init(context);
    }

    @After
    public void tearDown() {
        JobHost.stop(server);
    }

    @Test
    public void analyticsEventsReachTheEventLogWhenFlushed() throws Exception {
        // nanoTime makes the id unique per run. Finding it in a batch therefore proves that this
        // test's event arrived.
        String id = "photo-" + System.nanoTime();
        AnalyticsEvent.photoPersistent(true, id);
        flushAnalytics();
        // logged checks each text on its own, so the event name and the id may sit in different
        // batches.
        await(() -> logged("=photo_persistent") && logged(id));
    }

    @Test
    public void pushShowsANotificationThatOpensHomeWithItsExtras() throws Exception {
        // The p extra carries a JSON object whose v1 and v2 values must come back on the Home
        // intent as push_v1 and push_v2.
        Intent push = new Intent(context, MyFcmListenerService.class).putExtra("from", "sender")
                .putExtra("title", "New effects").putExtra("body", "Try them").putExtra("action", "open")
                .putExtra("p", "{\"v1\":\"one\",\"v2\":\"two\"}");
        // startCommand hands the intent to the service as if the system had delivered it. The
        // notification is then polled for, not read at once.
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(1807492692) != null);
        Notification shown = shadowOf(notifications).getNotification(1807492692);
        assertEquals("New effects", shadowOf(shown).getContentTitle());
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent, which a
        // tap would launch.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.norvenia.emoselfie.HomeActivity", open.getComponent().getClassName());
        assertEquals("open", open.getStringExtra("push_action"));
        assertEquals("one", open.getStringExtra("push_v1"));
        assertEquals("two", open.getStringExtra("push_v2"));

        // Reuses the same Intent with a new title, action and payload. The from and body extras
        // keep their earlier values.
        push.putExtra("title", "More").putExtra("action", "tab").putExtra("p", "{\"v1\":\"three\",\"v2\":\"four\"}");
        // The new notification is expected under the same id, so the shadow keeps only the latest.
        // The await therefore waits for the title to change rather than for a second notification.
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 2); // replaces the first one
        await(() -> "More".equals(shadowOf(shadowOf(notifications).getNotification(1807492692)).getContentTitle()));
        open = shadowOf(shadowOf(notifications).getNotification(1807492692).contentIntent).getSavedIntent();
        assertEquals("tab", open.getStringExtra("push_action")); // and opens with its own push's data
        assertEquals("three", open.getStringExtra("push_v1"));
        assertEquals("four", open.getStringExtra("push_v2"));
    }

    @Test
    public void aScreensBannerIsRequestedAndItsNoFillReachesAnalytics() throws Exception {
        // setup() takes the activity through create, start and resume, so the screen is fully
        // shown before the flush.
        Robolectric.buildActivity(com.norvenia.photolab.activities.AboutActivity.class).setup();
        flushAnalytics();
        await(() -> logged("=ad_request_send&") && logged("=ad_request_done&") && logged("]=3&exceptionDescription[")); // no fill
    }

    @Test
    public void tokenIsSentAsAnalyticsAndTheNextSendIsScheduled() throws Exception {
        // Delivers the receiver's broadcast by hand. It queues FcmTokenSenderService, which
        // startNext then runs.
        new FcmTokenSenderBroadcastReceiver().onReceive(context, new Intent(context, FcmTokenSenderBroadcastReceiver.class));
        startNext(FcmTokenSenderService.class);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The token preference holds the time of the last send in milliseconds. That time must be
        // within one minute of now.
        long saved = context.getSharedPreferences("token", 0).getLong("token", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - saved) < TimeUnit.MINUTES.toMillis(1));
        long next = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        // Example: a send at time T must schedule the next alarm at T plus 86,400,000 ms, give or
        // take two hours.
        assertTrue(Math.abs(next - saved - TimeUnit.DAYS.toMillis(1)) < TimeUnit.HOURS.toMillis(2)); // a day on (DST aside)
        flushAnalytics();
        // The token that FirebaseInstanceId reports must itself appear in a received batch, next
        // to the token_info name.
        await(() -> logged("token_info") && logged(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void faceFinderFillsTheFaceTableFromTheGallery() throws Exception {
        // install() returns the host whose add() registers a file and yields its content URI.
        JobHost.MediaStoreHost media = JobHost.MediaStoreHost.install();
        File image = photo(new File(context.getExternalFilesDir(null), "IMG_1.jpg"), 640, 480);
        // The last path segment of that URI, as an int, is the key expected in
        // FacesSource.getAll().
        final int id = (int) ContentUris.parseId(media.add(image));
        FaceFinderService.startFaceFinder(context);
        startNext(FaceFinderService.class);
        // Polls until the finder has written an entry for this image id. Its pathUrl must then end
        // with the file's absolute path.
        await(() -> FacesSource.getInstance(context).getAll().get(id) != null);
        assertTrue(FacesSource.getInstance(context).getAll().get(id).pathUrl.endsWith(image.getAbsolutePath()));
    }

    @Test
    public void recentsWhoseCachedFileIsGoneAreDropped() throws Exception {
        RecentImageSource recents = RecentImageSource.getInstance(context);
        // The CacheAndUpload source folder inside the cache dir, where both recent entries point.
        File source = new File(context.getCacheDir(), CacheAndUpload.sourceDirName);
        Uri kept = Uri.parse("content://media/external/images/media/101");
        Uri gone = Uri.parse("content://media/external/images/media/102");
        // kept gets a real 10 by 10 image on disk. gone points to a path that is never written.
        recents.putFile(kept, Uri.fromFile(photo(new File(source, "kept.jpeg"), 10, 10)));
        recents.putFile(gone, Uri.fromFile(new File(source, "gone.jpeg")));
        CacheRecentCheckerService.startCheck(context);
        startNext(CacheRecentCheckerService.class);
        // Passes only after the checker removes the gone entry, and the kept entry must survive
        // the same pass.
        await(() -> recents.getFileForUri(gone) == null);
        assertNotNull(recents.getFileForUri(kept));
    }

    /**
     * The app's flush when its task is removed: a screen shown starts OnTerminateAppService, which
     * then hands the queue to SendAnalyticsEventsService.
     */
    private void flushAnalytics() throws Exception {
        // A shown screen is what queues OnTerminateAppService for startNext to run.
        Robolectric.buildActivity(Activity.class).setup();
        OnTerminateAppService service = startNext(OnTerminateAppService.class).get();
        Thread.sleep(300); // events are queued on the provider's own thread
        // Called by hand with a null intent because no real task is removed under Robolectric.
        service.onTaskRemoved(null);
        // Drains every service start recorded on the application. Only SendAnalyticsEventsService
        // starts are run, each with its own intent, and all other starts are taken off the queue
        // unrun.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(SendAnalyticsEventsService.class.getName())) {
                Robolectric.buildService(SendAnalyticsEventsService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private boolean logged(String text) {
        // Holds the server's monitor while iterating, so the read does not overlap any writer that
        // locks the same object.
        synchronized (server) {
            for (String batch : server.events) {
                // A plain substring match over each raw batch, and the first hit ends the search.
                if (batch.contains(text)) return true;
            }
        }
        return false;
    }
}
