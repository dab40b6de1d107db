/*
 * Drives the editor's add button and the flow that puts picked stickers onto the collage. init
 * must run first: it stores the activity, click listener and collage view and builds the Popups
 * and PlusControl that later calls use. Picking goes through startStickerPicker, then
 * handleActivityResult decodes the request code, loadUris packs the URIs into replaceBundle and
 * restarts loader 1004, and onLoadFinished adds the loaded images as stickers. replaceBundle stays
 * in saved state until the load delivers, so restoreState can re-init the same loader after the
 * activity is recreated.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.loaders.PrepareImageLoader;
import com.norvenia.stickers.loaders.PrepareImageLoader.ReplacePicture;
import com.norvenia.stickers.models.EditorMode;
import com.norvenia.stickers.models.Retake;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class PlusEditor implements LoaderManager.LoaderCallbacks<ArrayList<ReplacePicture>> {

    /**
     * Fired from onStickerAdded when a text sticker is added; only one listener is held at a time.
     */
    public interface OnTextAddRemovedListener {
        void onTextAdded();
    }

    private final Interpolator interpolator = new AccelerateInterpolator();

    private Activity activity;
    private View.OnClickListener clickListener;
    private PlusControl plusControl;
    private Popups popups;

    /**
     * Arguments of the pending image load. It is non-null from loadUris until onLoadFinished gets
     * a result, and saveState writes it out only in that window.
     */
    private Bundle replaceBundle;

    /**
     * Current mode and flags; saveState writes its state under EXTRA_EDITOR_MODE.
     */
    private EditorMode editorMode = new EditorMode();
    private CollageView collageView;
    private OnTextAddRemovedListener textListener = null;

    private Activity getActivity() {
        return activity;
    }

    /**
     * Returns null when the activity is not an AppCompatActivity, in which case restoreState and
     * loadUris skip loading entirely.
     */
    private LoaderManager getLoaderManager() {
        return (activity instanceof AppCompatActivity) ? ((AppCompatActivity) activity).getSupportLoaderManager() : null;
    }

    private View.OnClickListener getClickListener() {
        return clickListener;
    }

    public PlusControl getPlusControl() {
        return plusControl;
    }

    public Popups getPopups() {
        return popups;
    }

    public CollageView getCollageView() {
        return collageView;
    }

    /**
     * Must be called before any method that uses popups or plusControl, and v must contain the
     * R.id.add button. The plus animates in only on a fresh start; after recreation
     * savedInstanceState is non-null and the animation is skipped. Returns v unchanged.
     */
    public View init(View v, CollageView collageView, Activity activity, View.OnClickListener clickListener, Bundle savedInstanceState) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.collageView = collageView;
        popups = new Popups(getActivity(), v, savedInstanceState, getClickListener());
        plusControl = ((PlusControl) v.findViewById(R.id.add));
        plusControl.setOnClickListener(getClickListener());
        // Add-hidden takes precedence: when it is set, the popups-disabled flag is not applied.
        if (editorMode.isAddHidden()) {
            popups.setAddVisible(false);
        } else if (editorMode.isPopupsDisabled()) {
            popups.setPopupsEnabled(false);
        }

        getCollageView().attachFab(plusControl);

        if (savedInstanceState == null) animatePlus(true);
        return v;
    }

    public void setOnTextAddRemovedListener(OnTextAddRemovedListener textListener) {
        this.textListener = textListener;
    }

    /**
     * Enables popups only for interactive stickers, redraws, records analytics for image stickers
     * whose URI is a sticker URI, and notifies the text listener for text stickers.
     */
    public void onStickerAdded(StickerDrawable sticker) {
        popups.setPopupsEnabled(sticker.isInteractive());
        getCollageView().invalidate();
        if (sticker instanceof ImageStickerDrawable) {
            Uri uri = ((ImageStickerDrawable) sticker).getUri();
            if (UriHelper.isStickerUri(uri)) {
                AnalyticsHelper.trackStickerAdded(uri);
            }
        }
        if (sticker instanceof TextStickerDrawable && textListener != null) {
            textListener.onTextAdded();
        }
    }

    public void showPlus() {
        // Re-runs the show animation only when the plus is at least partly transparent, so a fully
        // visible plus is left alone.
        if (plusControl != null && plusControl.getAlpha() < 1) animatePlus(true);
    }

    /**
     * Showing first snaps alpha and scale to 0 and grows them to 1 over 600 ms; hiding fades and
     * shrinks from the current values to 0 over 100 ms. A null plusControl, as before init, is
     * ignored.
     */
    public void animatePlus(boolean show) {
        if (plusControl == null) {
            return;
        }
        int end, duration;
        end = show ? 1 : 0;
        duration = show ? 600 : 100;
        if (show) {
            float scale = show ? 0 : 1;
            plusControl.setAlpha(scale);
            plusControl.setScaleX(scale);
            plusControl.setScaleY(scale);
        }
        plusControl.animate()
                .alpha(end)
                .scaleX(end)
                .scaleY(end)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .start();
    }

    public void resetPlusImage() {
        plusControl.setMainPlusImage();
    }

    public void updatePopupsState(Bundle state) {
        if (editorMode.isAddHidden()) {
            popups.setAddVisible(false);
        } else if (editorMode.isPopupsDisabled()) {
            popups.setPopupsEnabled(false);
        }
    }

    /**
     * Re-attaches to loader 1004 with the saved replace bundle so a load begun before recreation
     * delivers to this instance; initLoader reuses an existing loader with that id instead of
     * starting over. Popups are restored even when savedInstanceState is null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_REPLACE_BUNDLE")) {
                LoaderManager loaderManager = getLoaderManager();
                if (loaderManager != null) {
                    replaceBundle = savedInstanceState.getBundle("EXTRA_REPLACE_BUNDLE");
                    loaderManager.initLoader(1004, replaceBundle, this);
                }
            }
        }
        if (popups != null) {
            popups.restore(savedInstanceState, getActivity());
        }
    }

    public void hidePopups() {
        if (popups != null) {
            popups.dismissAll();
        }
    }

    public void saveState(Bundle outState) {
        outState.putParcelable("EXTRA_EDITOR_MODE", editorMode.getState());
        if (replaceBundle != null) {
            outState.putBundle("EXTRA_REPLACE_BUNDLE", replaceBundle);
        }
        if (popups != null) {
            popups.saveState(outState);
        }
    }

    /**
     * Creates a text sticker showing the add_text string in the current text style, moves it off
     * overlapping stickers, adds and selects it, then switches to TEXT mode with no flags. Does
     * nothing without a collage view.
     */
    public void addTextSticker() {
        CollageView collageView = getCollageView();
        if (collageView != null) {
            TextStickerDrawable textSticker = new TextStickerDrawable(getActivity(), getActivity().getString(R.string.add_text), TextStyle.getCurrent());
            collageView.spreadOverlapping(textSticker);
            collageView.addSticker(textSticker);
            collageView.selectSticker(textSticker);
            collageView.invalidate();
            setMode(EditorMode.Mode.TEXT, 0);
        }
    }

    /**
     * Opens SticksCollection only below the sticker limit, passing how many image stickers are
     * already placed. The request code ORs the target, result and action flags so
     * handleActivityResult can decode all three from it; any pending undo offer is discarded once
     * the picker opens.
     */
    public void startStickerPicker(Fragment fragment) {
        if (!isMaxStickersReached()) {
            Intent intent = new Intent(getActivity(), SticksCollection.class);
            intent.putExtra("EXTRA_OCCUPIED_COUNT", getCollageView() != null ? getCollageView().getImageStickersCount() : 0);
            fragment.startActivityForResult(intent, Retake.TargetType.STICKER.getFlag() |
                    Retake.ResultType.STICKER.getFlag() | Retake.ActionType.ADD_NEW.getFlag());
            popups.dismissUndo();
        }
    }

    /**
     * The limit is Utils.getMaxStickerCount for this activity. Reaching or passing it blocks the
     * picker and shows the limit toast.
     */
    private boolean isMaxStickersReached() {
        // A null collage view counts as not reached.
        CollageView collageView = getCollageView();
        if (collageView != null && collageView.getImageStickersCount() >= Utils.getMaxStickerCount(getActivity())) {
            Utils.showResToastIfNew(getActivity(), R.string.error_max_stickers_reached, Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    public EditorMode.Mode getMode() {
        return editorMode.getMode();
    }

    private void setMode(EditorMode.Mode mode, int flags) {
        // Applies only when the mode actually changes or the flags are not already set; a null
        // mode keeps the current mode and updates just the flags.
        if ((mode != null && mode != editorMode.getMode()) || !editorMode.hasFlags(flags)) {
            if (mode != null)
                editorMode.setMode(mode);
            editorMode.setFlags(flags);
            if (editorMode.getMode() != EditorMode.Mode.TEXT) {

            }
            // The popup window is dismissed only when neither popups-disabled nor add-hidden is
            // set.
            if (editorMode.isPopupsDisabled() || editorMode.isAddHidden()) {

            } else {
                popups.dismissPopupWindow();
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, with all three types decoded from the request code built
     * in startStickerPicker. A STICKER result without EXTRA_STREAM is ignored; any other result
     * code is only logged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Retake.ResultType resultType = Retake.ResultType.fromFlag(requestCode);
            Retake.TargetType targetType = Retake.TargetType.fromFlag(requestCode);
            Retake.ActionType actionType = Retake.ActionType.fromFlag(requestCode);
            switch (resultType) {
                case STICKER:
                    if (data.hasExtra(Intent.EXTRA_STREAM)) {
                        ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        loadUris(uris, targetType, actionType);
                    }
                    break;
            }
        } else {
            Log.w("EditorFragment", "onActivityResult request:" + requestCode + " result:" + resultCode);
        }
    }

    /**
     * replaceBundle is set before restartLoader so saveState can persist the request until results
     * arrive; restartLoader drops any load already running under id 1004 and starts one with these
     * arguments.
     */
    private void loadUris(ArrayList<Uri> uris, Retake.TargetType targetType, Retake.ActionType actionType) {
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            replaceBundle = new Bundle();
            replaceBundle.putParcelableArrayList("load_uri", uris);
            replaceBundle.putInt("EXTRA_ACTION_TYPE", actionType.getInt());
            replaceBundle.putInt("EXTRA_TARGET_TYPE", targetType.getInt());
            loaderManager.restartLoader(1004, replaceBundle, this);
        }
    }

    @Override
    public Loader<ArrayList<ReplacePicture>> onCreateLoader(int id, final Bundle bundle) {
        return new PrepareImageLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ReplacePicture>> loader, final ArrayList<ReplacePicture> pictures) {
        final CollageView collageView = getCollageView();
        // Results are dropped if the activity is gone or finishing, or the list is null.
        // replaceBundle is cleared only on a delivered result, so later saved state stops
        // re-requesting it.
        if (getActivity() != null && !getActivity().isFinishing() && pictures != null) {
            replaceBundle = null;
            ArrayList<ReplacePicture> originalPictures = new ArrayList<>();
            for (ReplacePicture picture : pictures) {
                if (picture.error != null) {
                    Log.i("EditorFragment", "ReplaceImageLoader.onLoadFinished result.path == null. Show toast");
                    // Each failed picture shows a toast: no_connection for NoInternetException,
                    // otherwise no_free_space when available space is below 2000000, otherwise
                    // error_no_image. Pictures that loaded but whose URI is not a sticker URI are
                    // dropped without a message.
                    boolean noFreeSpace = Storage.getAvailableSpace() < 2000000;
                    int resId = (picture.error instanceof PrepareImageLoader.NoInternetException) ? R.string.no_connection : noFreeSpace ? R.string.no_free_space : R.string.error_no_image;
                    Utils.showResToastIfNew(getActivity(), resId, Toast.LENGTH_LONG);
                } else if (UriHelper.isStickerUri(picture.uri)) {
                    originalPictures.add(picture);
                }
            }

            if (!originalPictures.isEmpty()) {
                // The stickers are added in a runnable posted to the collage view, so this runs on
                // its message queue after the current callback returns.
                collageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<ReplacePicture> iterator = originalPictures.iterator();
                        while (iterator.hasNext()) {
                            ReplacePicture picture = iterator.next();
                            final Bundle stickerState = new Bundle();
                            // widthPart is the shorter bitmap side over the display's longer side:
                            // a 400x600 bitmap on a longer side of 1600 gives 400/1600 = 0.25, a
                            // square 0.25 wide. Without a bitmap size it is -1, which selects the
                            // default size in createStickerRect.
                            float widthPart = picture.bitmapSize != null ? (float) Math.min(picture.bitmapSize.width, picture.bitmapSize.height) / DisplayDimension.longerSide : -1;
                            Uri uri = picture.uri;
                            putDefaultStickerArgs(stickerState, StickerKind.Image, widthPart);
                            stickerState.putParcelable("image_uri", uri);
                            // only the last added sticker gets the focus
                            stickerState.putParcelable("state", iterator.hasNext() ? StickerState.Visible : StickerState.Focused);
                            StickerDrawable sticker = collageView.addStickerFromBundle(stickerState);
                            collageView.spreadOverlapping(sticker);
                        }
                        // After every sticker is placed, the fragment in R.id.bottom_panel records
                        // the change if it is an EditPanel.
                        if (getActivity() instanceof FragmentActivity) {
                            Fragment fragment = ((FragmentActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.bottom_panel);
                            if (fragment instanceof EditPanel) {
                                ((EditPanel) fragment).captureChanges();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ReplacePicture>> loader) {
    }

    /**
     * Fills the common sticker keys: kind, rectangle, rotation, aspect ratio -1, Visible state,
     * priority 0, last action time 0 and a focus border. Returns the same bundle so calls can
     * chain.
     */
    public static Bundle putStickerArgs(Bundle args, StickerKind stickerType, RectF rectangle, float rotation) {
        args.putParcelable(StickerKind.EXTRA, stickerType);
        args.putParcelable("rectangle", rectangle);
        args.putFloat("rotation", rotation);
        args.putFloat("aspect_ratio", -1);
        args.putParcelable("state", StickerState.Visible);
        args.putInt("priority", 0);
        args.putLong("last_action_time", 0);
        args.putBoolean("has_focus_border", true);
        return args;
    }

    /**
     * Cropped images start rotated 10 degrees with a full crop rect from (0, 0) to (1, 1); every
     * other kind gets rotation 0 and no crop.
     */
    public static void putDefaultStickerArgs(Bundle args, StickerKind sticker, float widthPart) {
        RectF rect = createStickerRect(widthPart, sticker);
        putStickerArgs(args, sticker, rect, sticker == StickerKind.CroppedImage ? 10 : 0);
        if (sticker == StickerKind.CroppedImage) {
            RectF crop = new RectF(0, 0, 1, 1);
            args.putParcelable("crop", crop);
        }
    }

    /**
     * Builds a square in fractional coordinates centered at (0.5, 0.5), or (0.3, 0.5) for cropped
     * images. widthPart in (0, 1] sets the side; any other value uses 0.3. For example, widthPart
     * 0.4 gives (0.3, 0.3, 0.7, 0.7), and a cropped image with widthPart -1 gives (0.15, 0.35,
     * 0.45, 0.65).
     */
    private static RectF createStickerRect(float widthPart, StickerKind kind) {
        float centerX = 0.5f;
        float centerY = 0.5f;
        if (kind == StickerKind.CroppedImage) {
            centerX = 0.3f;
            centerY = 0.5f;
        }

        float halfPart = (widthPart > 0 && widthPart <= 1) ? widthPart / 2 : 0.15f;
        return new RectF(centerX - halfPart, centerY - halfPart, centerX + halfPart, centerY + halfPart);
    }

    /**
     * Implemented by hosts that hand out their PlusEditor.
     */
    public interface PlusEditorProvider {
        PlusEditor getPlusEditor();
    }
}
