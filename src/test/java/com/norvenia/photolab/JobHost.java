/*
 * Provides the helpers that the core jobs' Robolectric tests share. server starts a StandInServer
 * and publishes its base address in the norvenia.server system property, and stop clears that
 * property again. startNext and await poll Robolectric's queues of started services while pushing
 * the main looper's clock on in step with the wall clock. photo writes real JPEG files to disk.
 * MediaStoreHost is a content provider registered under the media store authority that serves the
 * files added to it as rows numbered from 1.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/** The host's part for the core jobs' tests: the stand-in server, started services, waiting. */
public final class JobHost {
    private JobHost() {
    }

    /** Starts the stand-in server and points the app at it. */
    public static StandInServer server() throws Exception {
        StandInServer server = new StandInServer(0).start();
        // The property is process-wide, so it outlives the test unless stop runs; a test that
        // skips stop leaves the next one with the base address of a server that has stopped.
        System.setProperty("norvenia.server", server.base());
        return server;
    }

    public static void stop(StandInServer server) {
        server.stop();
        // The property is cleared only after the server has stopped, so nothing reads a live
        // address for a server that is shutting down.
        System.clearProperty("norvenia.server");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next service the app asked Android to start, of the given class, created and started. */
    public static <T extends Service> ServiceController<T> startNext(final Class<T> type) throws Exception {
        // A one-slot array lets the lambda hand the matching intent out, because a local variable
        // it captures must be effectively final.
        final Intent[] started = new Intent[1];
        await(() -> {
            // getNextStartedService removes each intent it returns, so started services of other
            // classes drained while searching are gone for later callers.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // The matched intent is created and then started with flags 0 and start id 1.
        return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    public static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of Robolectric's paused
        // clock, and moves that clock on by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void await(Callable<Boolean> done) throws Exception {
        // The deadline is taken from the wall clock, not from Robolectric's clock, because idleFor
        // pushes Robolectric's clock forward on every round.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // done is checked before this assertion on each round, so a condition that comes true
            // on the last round before the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock keeps pace with the wait,
            Thread.sleep(20); // as the app's time budgets (the config fetch's 7 s) expect
        }
    }

    /** A real JPEG photo of the given size, written to the file. */
    public static File photo(File file, int width, int height) throws Exception {
        // An RGB image with no alpha channel, which is the kind ImageIO's JPEG writer accepts.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0B090));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x604030));
        // For a 500x500 image the oval's box starts at (125, 100) and measures 250x250.
        g.fillOval(width / 4, height / 5, width / 2, height / 2);
        g.dispose();
        // mkdirs returns false when the folder already exists, and that result is ignored, so
        // writing again to the same folder works.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Android's media store for the test: the images it holds, and the media scanner's call that adds one. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * The order of these names matches the values array built in query, and the list also
         * serves as the projection when none is given.
         */
        private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "datetaken", "date_modified");
        private final List<File> images = new ArrayList<>();

        public static MediaStoreHost install() {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            return Robolectric.buildContentProvider(MediaStoreHost.class).create(info).get();
        }

        /**
         * An image's id is its 1-based position in the list, so the first image added gets id 1;
         * adding the same file twice gives it a second id.
         */
        public synchronized Uri add(File image) {
            images.add(image);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images.size());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                // The media scanner's call passes the file path as arg; the new content URI goes
                // back in the bundle under EXTRA_STREAM. Any other method name gets an empty
                // bundle.
                out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            }
            return out;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] names = projection != null ? projection : COLUMNS.toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(names);
            for (int id = 1; id <= images.size(); id++) {
                // A URI ending in "media" lists every image, and a URI ending in a number lists
                // only that image: for example ".../images/media/2" returns the second file added.
                // Any other URI gives an empty cursor.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(id))) {
                    File f = images.get(id - 1);
                    // datetaken is in milliseconds and date_modified is in seconds, so a
                    // lastModified of 5000 gives 5000 and 5.
                    Object[] all = {id, f.getAbsolutePath(), f.lastModified(), f.lastModified() / 1000};
                    Object[] row = new Object[names.length];
                    // A requested column that is not one of the four known names is filled with
                    // null.
                    for (int i = 0; i < names.length; i++) row[i] = COLUMNS.contains(names[i]) ? all[COLUMNS.indexOf(names[i])] : null;
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Id n opens the n-th file added, read-only.
            return ParcelFileDescriptor.open(images.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows enter only through add or call; insert, delete and update leave the list as it
            // is.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
