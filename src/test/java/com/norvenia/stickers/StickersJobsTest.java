/*
 * Drives the stickers part of the app under Robolectric with native graphics. The tests cover
 * syncing and picking sticker collections, rendering a collage with a sticker to JPEG and GIF and
 * sharing the GIF as MP4, loading fonts from two threads at once, and editing text and a sticker
 * on a result screen. Views are driven by hand: child and grid locate rows and lists, touch builds
 * multi-pointer MotionEvents and tap wraps it for one cell, find searches a view tree by type, and
 * pick clicks an item in a popup list. collageWithStar draws a solid photo with the star sticker,
 * and assertRendered checks its pixels after a render. Each interaction is followed by idle or
 * await before its effect is checked.
 */
package com.norvenia.stickers;

import static com.norvenia.photolab.JobHost.app;
import static com.norvenia.photolab.JobHost.await;
import static com.norvenia.photolab.JobHost.idle;
import static com.norvenia.photolab.JobHost.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvenia.photolab.JobHost;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.TextEditPanel;
import com.norvenia.stickers.fragments.AskDialogFrag;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.ExifData;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.TargetSizeStrategy;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.service.ProgressCallback;
import com.norvenia.stickers.service.ResultProcessorService;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.UriHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/** Sticker collections, the editor on a result, and the render of a collage with a sticker. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts only once the server setting is given
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the render
public class StickersJobsTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before app(), so the lazily created application sees the server setting.
        server = JobHost.server();
        context = app();
    }

    @After
    public void tearDown() {
        JobHost.stop(server);
    }

    /** The row of a list whose text1 says the given text. */
    private static View child(RecyclerView list, String text) {
        // Scans only the rows currently laid out as children, so a row scrolled out of view is not
        // found. Returns null when no text1 matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            // contentEquals compares characters, so a styled or non-String CharSequence still
            // matches.
            if (t != null && text.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static RecyclerView grid(SticksCollection picker) {
        // Looked up afresh on every call rather than cached, so each await sees whichever list
        // content_pane holds at that moment.
        return (RecyclerView) picker.findViewById(R.id.content_pane).findViewById(android.R.id.list);
    }

    @Test
    public void job24_syncedCollectionListsGroupsAndAppliesPickedStickersWhilePaidGroupStaysLocked() throws Exception {
        final SticksCollection picker = Robolectric.buildActivity(SticksCollection.class).setup().get();
        // The picker queues the sync service, and startNext runs it here.
        startNext(SyncStickerService.class); // the screen starts the sync service, which runs StickerSyncAdapter
        final Uri smile = UriHelper.buildStickerUri("faces", "smile"), frown = UriHelper.buildStickerUri("faces", "frown");
        // Waits until the frown preview exceeds 100 bytes and the sync has stopped. Checking only
        // the file could pass while the sync is still running.
        await(() -> UriHelper.getPreviewFile(context, frown).length() > 100 && !SyncStickerService.isSyncing(context));

        final RecyclerView groups = (RecyclerView) picker.findViewById(R.id.drawer);
        await(() -> child(groups, "Hats") != null && child(groups, "Faces") != null);
        // The Hats row shows icon2, and that group is the one treated as paid and locked below.
        assertEquals(View.VISIBLE, child(groups, "Hats").findViewById(android.R.id.icon2).getVisibility());

        child(groups, "Faces").performClick();
        // Faces holds two stickers, so both cells must be laid out before they are tapped.
        await(() -> grid(picker) != null && grid(picker).getChildCount() == 2);
        // Tapped through dispatched touch events, so selection goes through the list's own touch
        // handling.
        tap(grid(picker), grid(picker).getChildAt(0));
        tap(grid(picker), grid(picker).getChildAt(1));
        // Compared as sets, so the order getSelectedUris lists them in does not matter.
        assertEquals(new HashSet<>(Arrays.asList(smile, frown)), new HashSet<>(picker.getSelectedUris()));

        // the paid group (billing unpaid): a tap asks to download, the answer opens the store, nothing is picked
        child(groups, "Hats").performClick();
        await(() -> grid(picker) != null && grid(picker).getChildCount() == 1);
        tap(grid(picker), grid(picker).getChildAt(0));
        // The ask dialog is found by AskDialogFrag.TAG in the picker's fragment manager.
        DialogFragment ask = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag(AskDialogFrag.TAG);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs after the click so that its follow-up work has happened before the started activity
        // is read.
        idle();
        Intent store = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.norvenia.stickers_group.pro_pack", store.getData().getQueryParameter("id")); // the store's offer, not a download
        // Still two, because the Hats tap added nothing to the selection.
        assertEquals(2, picker.getSelectedUris().size());

        Toolbar bar = (Toolbar) picker.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.button_apply).isVisible());
        // The apply item is clicked through its action view, the view the toolbar actually shows.
        bar.getMenu().findItem(R.id.button_apply).getActionView().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> applied = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Compared as lists, so the EXTRA_STREAM result must match the selection in order.
        assertEquals(picker.getSelectedUris(), applied);
        assertTrue(picker.isFinishing());
    }

    /** A collage of a solid blue photo (made here) with the amber "star" sticker over its middle half. */
    private Bundle collageWithStar(File photo) throws Exception {
        // 400 by 300, the size assertRendered expects of the output.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2040C0));
        g.fillRect(0, 0, 400, 300);
        g.dispose();
        // The photo's format follows its file name: .gif writes a GIF and any other name writes a
        // JPEG.
        ImageIO.write(image, photo.getName().endsWith(".gif") ? "gif" : "jpg", photo);
        Bundle star = new Bundle();
        star.putParcelable(StickerKind.EXTRA, StickerKind.Image);
        // Relative bounds from 0.25 to 0.75 on both axes, the middle half. In a 400 by 300 render
        // that is x 100..300 and y 75..225.
        star.putParcelable("rectangle", new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        star.putParcelable("image_uri", UriHelper.buildStickerUri("popular", "star"));
        // putImageUri stores the photo's URI in the bundle, and the stickers key then holds a list
        // of sticker bundles.
        Bundle collage = StickersImageView.putImageUri(new Bundle(), Uri.fromFile(photo));
        collage.putParcelableArrayList("stickers", new ArrayList<>(Collections.singletonList(star)));
        return collage;
    }

    private static void assertRendered(File out, String format) throws Exception {
        // The format is read from the file's bytes, not from its name, so a JPEG saved as
        // result.gif would fail here.
        assertEquals(format, ImageIO.getImageReaders(ImageIO.createImageInputStream(out)).next().getFormatName().toLowerCase());
        BufferedImage image = ImageIO.read(out);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // (200,150) is the image centre, inside the sticker's 100..300 by 75..225 area. (20,20)
        // lies outside it on the bare photo.
        assertColor(0xFFC107, image.getRGB(200, 150)); // the sticker
        assertColor(0x2040C0, image.getRGB(20, 20)); // the photo
    }

    private static void assertColor(int expected, int actual) {
        // Checks blue, green and red in turn (shifts 0, 8 and 16), each within 23 levels, and
        // alpha is not compared. For example, expected 0x2040C0 against actual 0x1F42BE passes
        // with differences of 1, 2 and 2.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 24);
        }
    }

    @Test
    public void job26_renderResultWritesJpegAndGifOfCollageWithStickerAndTheGifIsSharedAsMp4() throws Exception {
        File dir = context.getCacheDir();
        for (String type : new String[]{"jpeg", "gif"}) {
            // Gives result.jpg for the jpeg pass and result.gif for the gif pass.
            File out = new File(dir, "result." + (type.equals("gif") ? "gif" : "jpg"));
            // A one-slot holder the callback fills from the worker thread: the output path on
            // success, or the Throwable on error.
            final Object[] done = new Object[1];
            // substring(7) drops "result.", so the source is photo.jpg or photo.gif and shares the
            // output's format.
            final Bundle collage = collageWithStar(new File(dir, "photo." + out.getName().substring(7)));
            Thread worker = new Thread(() -> ResultProcessorService.renderResult(context, collage, // as Share does, off the main thread
                    out.getPath(), TargetSizeStrategy.RESULT_FILE, new ProgressCallback() {
                        @Override
                        public void onProgress(Collage collage, int progress) {
                        }

                        @Override
                        public void onComplete(Collage collage, String path, ExifData exifData) {
                            done[0] = path;
                        }

                        @Override
                        public void onError(Collage collage, Throwable error) {
                            done[0] = error;
                        }
                    }));
            worker.start();
            // Once the thread has ended, a reported error makes the equality below fail and shows
            // the Throwable in the message.
            await(() -> !worker.isAlive());
            assertEquals(out.getPath(), done[0]);
            assertRendered(out, type);
        }
        // the GIF shared to an app that takes video: Share turns it into an MP4 with the device's H.264 encoder
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                400 * 300 * 3 / 2, 400 * 300 * 3 / 2, (in, out) -> out.put(in)));
        // The encoder registered above takes buffers of 400*300*3/2 = 180000 bytes, one 400 by 300
        // frame at 1.5 bytes per pixel, and copies each input buffer to its output unchanged.
        Uri gif = Uri.fromFile(new File(dir, "result.gif"));
        // The GIF's URI is passed twice with the name gif_1.gif and index 1. The test then expects
        // mp4_1.mp4 in the app's cache directory.
        com.norvenia.photolab.services.Share.startShare(context, gif, gif, new Bundle(), "gif_1.gif", 1, true, null, null);
        startNext(com.norvenia.photolab.services.Share.class);
        // The ShareEvent is sticky, so getStickyEvent finds it even if it was posted before the
        // poll began.
        await(() -> org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(com.norvenia.photolab.events.ShareEvent.class) != null);
        com.norvenia.photolab.events.ShareEvent shared = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(com.norvenia.photolab.events.ShareEvent.class);
        File mp4 = new File(com.norvenia.photolab.utils.Utils.getCacheDirectory(context), "mp4_1.mp4");
        assertEquals(Uri.fromFile(mp4), shared.getVideoUri());
        assertTrue(mp4.length() > 0);
    }

    /** ResultFragment's arguments, through its own createArguments (which is for its subclasses). */
    public static class ResultArgs extends ResultFragment {
        static Bundle of(TemplateModel template, Uri image) {
            // Only the template and image vary. The id 1, the "test" source, the null and true are
            // fixed for this test.
            return createArguments(1, template, image, "test", null, true);
        }
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and integer halving ignores a stray odd value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, 0 for the first finger and 1 for the second,
            // matching the pointer index 1 used with POINTER_DOWN and POINTER_UP.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Every event in a gesture must carry the down time of its ACTION_DOWN, so that time is
        // kept in a static field until the next ACTION_DOWN.
        down = action == MotionEvent.ACTION_DOWN ? now : down;
        // Dispatched straight to the view, and idle then lets any posted follow-up run before the
        // next event.
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /**
     * Shared by all touch calls. A gesture that does not start with ACTION_DOWN reuses the
     * previous gesture's down time.
     */
    private static long down;

    /** A finger's tap on a cell of a list. */
    private static void tap(RecyclerView list, View cell) {
        // Cell coordinates are relative to the list, and the events go to the list, so the cell
        // under the centre point is the one hit.
        touch(list, MotionEvent.ACTION_DOWN, cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the view is checked first, then its children in order. The
        // first match wins, and the method returns null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void pick(ViewGroup popup, int index) {
        RecyclerView list = find(popup, RecyclerView.class);
        // Measured and laid out by hand to 1000 by 200 so the popup's rows exist as children. An
        // index beyond the rows that fit has no child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        list.getChildAt(index).performClick();
        idle();
    }

    @Test
    public void fontsAskedForFromTwoThreadsWhileTheyLoadAreAllThere() throws Exception {
        // Released once the slow context enters getAssets, so the main thread asks for the font
        // while the first load is still in progress.
        CountDownLatch reading = new CountDownLatch(1);
        Context slow = new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                // Returning itself means calls through getApplicationContext still reach the
                // delayed getAssets below.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                reading.countDown();
                try {
                    Thread.sleep(500); // the first thread is still reading the fonts
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getAssets();
            }
        };
        Thread first = new Thread(() -> AssetTypefaceManager.getTypeface(slow, 1));
        first.start();
        reading.await();
        // Asked on the test thread with the plain context while the first load sleeps. It must
        // still return font 1 and that font's name.
        assertNotNull(AssetTypefaceManager.getTypeface(context, 1));
        assertEquals("AA Haymaker", AssetTypefaceManager.getFontName(context, 1));
        // join keeps the first thread from outliving the test.
        first.join();
    }

    @Test
    public void job25_textIsAddedStyledAndUndoneAndAStickerIsMovedScaledAndFlippedOnAResult() throws Exception {
        TemplateModel template = new DbHelper(context).getTemplate(1334);
        File photo = new File(context.getCacheDir(), "result.jpg");
        // The returned bundle is unused. Only the written photo is needed, as the result image.
        collageWithStar(photo);
        // The result screen starts with no crop models. Its content is then replaced by an editor
        // built from ResultArgs.
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class,
                ResultActivity.createIntent(context, 1, template, new CropNRotateModel[0], null, 0)).setup().get();
        ResultFragment editor = new ResultFragment();
        editor.setArguments(ResultArgs.of(template, Uri.fromFile(photo)));
        // commitNow attaches the editor synchronously, before getCollageView is called.
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, editor, ResultFragment.TAG).commitNow();
        idle();
        CollageView collage = editor.getCollageView();

        // add text: the text dialog takes it; then style, font, colour and opacity from the text panel
        screen.findViewById(R.id.add).performClick();
        // After the add click, the new text sticker is the focused one.
        idle();
        TextStickerDrawable text = (TextStickerDrawable) collage.getFocusedSticker();
        TextEditPanel panel = (TextEditPanel) screen.getSupportFragmentManager().findFragmentById(R.id.bottom_panel);
        // The text dialog lives in the panel's child fragment manager, not in the activity's.
        View dialog = panel.getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG).getView();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("Hello");
        // Clicking closeButton hands the text to the sticker, as the Hello check confirms.
        dialog.findViewById(android.R.id.closeButton).performClick();
        await(() -> find(panel.getView().findViewById(R.id.popup), RecyclerView.class) != null); // the style picker opens by itself
        assertEquals("Hello", text.getText());
        // A snapshot taken before styling, used both to see the changes and to check the later
        // undo.
        Bundle before = text.saveState();
        ViewGroup popup = (ViewGroup) panel.getView().findViewById(R.id.popup);
        // Style item 2, which must become TextStyle.styles[2]. Each later button click refills the
        // same popup with that button's picker: font item 3, colour item 5.
        pick(popup, 2);
        panel.getView().findViewById(R.id.font).performClick();
        pick(popup, 3);
        panel.getView().findViewById(R.id.color).performClick();
        pick(popup, 5);
        panel.getView().findViewById(R.id.button_opacity).performClick();
        SeekBar opacity = find(popup, SeekBar.class);
        // Five DPAD_LEFT presses lower the opacity bar, so the colour's alpha byte must drop below
        // 255.
        for (int i = 0; i < 5; i++) opacity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(TextStyle.styles[2], text.getStyle());
        assertTrue(text.getTypefaceId() != before.getInt("assets_typeface_id"));
        // Only the RGB part is compared, because opacity changes the top byte separately.
        assertTrue((text.getColor() & 0xFFFFFF) != (before.getInt("text_color") & 0xFFFFFF));
        // >>> 24 takes the alpha byte unsigned. For example, 0xCC112233 gives 204.
        assertTrue(text.getColor() >>> 24 < 255);

        // undo: the close icon puts the text back as it was when the panel took it
        screen.findViewById(R.id.toolbar).findViewById(android.R.id.button1).performClick();
        // The undone state is read from the editor's state bundle, as the first entry of its
        // stickers list.
        idle();
        Bundle undone = editor.getStateBundle().<Bundle>getParcelableArrayList("stickers").get(0);
        assertEquals("Hello", undone.getString("text"));
        // Colour and style must equal the snapshot taken before styling.
        assertEquals(before.getInt("text_color"), undone.getInt("text_color"));
        assertEquals(before.getParcelable("text_style"), undone.getParcelable("text_style"));

        // a sticker picked in the collection: moved by a drag, scaled by a pinch, flipped
        editor.onActivityResult(Retake.TargetType.STICKER.getFlag() | Retake.ResultType.STICKER.getFlag() | Retake.ActionType.ADD_NEW.getFlag(),
                Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(UriHelper.buildStickerUri("popular", "star")))));
        // Feeds the picker's EXTRA_STREAM result to onActivityResult with the combined flags. The
        // star then becomes the focused sticker.
        await(() -> collage.getFocusedSticker() instanceof ImageStickerDrawable);
        StickerDrawable star = collage.getFocusedSticker();
        // A copy, so later changes to the sticker cannot alter this baseline.
        RectF start = new RectF(star.getRectangle());
        // The centre in view pixels comes from getStickerBounds, while the rectangle itself is in
        // relative units.
        float cx = collage.getStickerBounds(star).centerX(), cy = collage.getStickerBounds(star).centerY();
        touch(collage, MotionEvent.ACTION_DOWN, cx, cy);
        // Drags 10 px at a time, 50 px right in all. The relative centre must move by more than
        // 0.05.
        for (int i = 1; i <= 5; i++) touch(collage, MotionEvent.ACTION_MOVE, cx + 10 * i, cy);
        touch(collage, MotionEvent.ACTION_UP, cx + 50, cy);
        await(() -> star.getRectangle().centerX() > start.centerX() + 0.05f);
        cx = collage.getStickerBounds(star).centerX();
        // Two fingers start 40 px apart around the centre. The second finger joins through
        // POINTER_DOWN with index 1 shifted into the action.
        touch(collage, MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch(collage, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 20, cy, cx + 20, cy);
        // Each step widens the gap by 16 px, from 40 to 120 px, tripling the spread. The sticker
        // must end at more than 1.5 times its starting width.
        for (int i = 1; i <= 5; i++) touch(collage, MotionEvent.ACTION_MOVE, cx - 20 - 8 * i, cy, cx + 20 + 8 * i, cy);
        touch(collage, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 60, cy, cx + 60, cy);
        touch(collage, MotionEvent.ACTION_UP, cx - 60, cy);
        await(() -> star.getRectangle().width() > start.width() * 1.5f);
        screen.getSupportFragmentManager().findFragmentById(R.id.bottom_panel).getView().findViewById(R.id.button_flip_horizontal).performClick();
        // A horizontal flip shows as a rotation of 180 degrees about the Y axis.
        await(() -> ((ImageStickerDrawable) star).getRotateY() == 180f);
    }
}
