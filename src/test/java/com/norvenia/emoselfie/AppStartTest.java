/*
 * Starts a StandInServer and passes its base address to the app through the norvenia.server system
 * property. It then launches the manifest's launcher activity under Robolectric and follows the
 * first-run path: HelpActivity's tutorial is clicked page by page until it finishes, and
 * HomeActivity is built with a front camera registered and camera and storage permissions granted.
 * The config sync service is run through JobHost until it stops itself, after which Home's loading
 * view must be hidden and no further activity started. show() idles the main looper, renders each
 * screen's decor view to a PNG under target/screens and prints the texts of visible TextViews.
 */
package com.norvenia.emoselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.photolab.PhotoLab;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start: the stand-in server and the app under Robolectric, its host. The application is
 * created, the launcher activity is resolved from the manifest and started; the first run shows the
 * tutorial, which is tapped through back to Home. Each screen is drawn to target/screens/ and its
 * visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsTheTutorialOnFirstRunThenHome() throws Exception {
        StandInServer server = new StandInServer(0).start();
        // The server's address is set before any activity is built; the finally block stops the
        // server even when an assertion fails.
        System.setProperty("norvenia.server", server.base());
        try {
            // The manifest's application class must be PhotoLab.
            assertTrue(RuntimeEnvironment.getApplication() instanceof PhotoLab);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher class comes from the manifest's launch intent, so the test follows
            // whichever activity the manifest marks as launcher.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
            show(first, "1-launcher");

            // getNextStartedActivity hands back, and consumes, the oldest intent the launcher
            // started; on first run it must name HelpActivity.
            Intent tutorial = shadowOf(first).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), tutorial.getComponent().getClassName());
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tutorial).setup().get();
            ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
            // One screenshot per page, named 2-tutorial-0, 2-tutorial-1 and so on; the loop ends
            // only once a click has made HelpActivity finish.
            for (int page = 0; !help.isFinishing(); page++) {
                show(help, "2-tutorial-" + page);
                // FragmentPagerAdapter tags each fragment "android:switcher:<pager
                // id>:<position>", so this finds the fragment at the pager's current item.
                Fragment current = help.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
                current.getView().performClick();
                ShadowLooper.idleMainLooper();
            }

            Intent home = shadowOf(help).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            // A front-facing camera is registered at index 0 before Home is built.
            android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo(); // the device's camera
            front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
            // the user allows the camera that Home's preview asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            show(homeActivity, "3-home-loading");
            // Android runs the config sync that the first start asked for; its end hides the loading screen
            org.robolectric.android.controller.ServiceController<?> sync = com.norvenia.photolab.JobHost.startNext(com.norvenia.photolab.sync.SyncConfigService.class);
            com.norvenia.photolab.JobHost.await(() -> shadowOf(sync.get()).isStoppedBySelf());
            sync.destroy(); // as Android does with a stopped service
            View loading = homeActivity.findViewById(com.norvenia.photolab.R.id.fullscreen_loading);
            com.norvenia.photolab.JobHost.await(() -> loading.getVisibility() != View.VISIBLE);
            show(homeActivity, "4-home");
            // Home must not have started another activity once the sync is done.
            assertEquals(null, shadowOf(homeActivity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // Pending main-looper work runs first, then 100 ms more pass, so the drawing reflects a
        // finished layout.
        ShadowLooper.idleMainLooper();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // and the next frame's layout
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps createBitmap from a zero width or height, which it rejects, when
        // the decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs has no effect when target/screens already exists; its result is not checked.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Prints the screen name, the activity's simple class name, then each collected text in
        // square brackets.
        System.out.println(name + " (" + activity.getClass().getSimpleName() + "):" + texts);
    }

    /**
     * Depth-first walk over the view tree; isShown is false when the view or any ancestor is not
     * VISIBLE, so hidden subtrees are skipped whole, and empty texts are left out.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
