/*
 * Connects a CollageView to bottom edit panels and the PlusEditor. onCreateView builds the collage
 * and restores it from saved state, else from the argument collage, else from the argument image;
 * onActivityCreated then picks a panel, since panel lookup needs the activity. Sticker callbacks
 * and the "+" click swap the panel in the activity's bottom_panel container and then call
 * refreshEditorState, which resets the plus icon, posts a toolbar update and refreshes the result
 * menu. Subclasses fill the empty hooks for analytics, menus, toolbar and load results.
 */
package com.norvenia.stickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.Key;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.RootPanel;
import com.norvenia.stickers.editor.Sticker;
import com.norvenia.stickers.editor.TextEditPanel;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;

import java.util.List;

/**
 * Hosts the sticker and text editor over a result image: the collage view, the "+" button with
 * its action buttons, and the bottom edit panels (the root panel, or the panel of the focused
 * sticker). The image and the collage come from the arguments "EXTRA_IMAGE_URI" and
 * "EXTRA_COLLAGE"; {@link #getStateBundle()} gives the collage back.
 */
public abstract class AbsEditorFragment extends ToolbarFragment implements PlusEditor.PlusEditorProvider, View.OnClickListener {

    /**
     * Created with the fragment rather than the view; its state is written in onSaveInstanceState
     * and read back at the end of onCreateView.
     */
    private final PlusEditor plusEditor = new PlusEditor();
    /**
     * Null until onCreateView runs, which is why most methods check it first.
     */
    private CollageView collageView;

    /**
     * The image loader of the editor: loads through Glide, keyed by {@link #createKey(Uri)}, and
     * reports loads and failures to the fragment.
     */
    protected class AsyncImageLoader extends SimpleAsyncImageLoader {
        public AsyncImageLoader() {
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        /**
         * @return the Glide signature of the image, or null for none
         */
        protected Key createKey(Uri imageUri) {
            return null;
        }

        @Override
        protected Key getCacheKey(Uri uri) {
            return createKey(uri);
        }

        @Override
        protected void onImageLoaded(Uri imageUri, StickerDrawable stickerDrawable) {
            // A load can finish after the fragment left its activity; such results are dropped.
            if (!isDetached() && getActivity() != null) {
                onContentLoaded(imageUri, stickerDrawable);
            }
        }

        @Override
        protected void onLoadError(Uri imageUri, Exception e) {
            if (!isDetached() && getActivity() != null) {
                onImageLoadFailed(imageUri, e);
            }
        }
    }

    /**
     * Each callback updates the panel first and refreshes afterwards, so the posted toolbar update
     * finds the new panel.
     */
    private final StickersImageView.OnStickerStateChangeListener stickerStateListener = new SimpleStickerStateChangeListener() {
        @Override
        public void onFocusCleared() {
            showRootPanel();
            refreshEditorState();
        }

        @Override
        public void onDoubleTap(MotionEvent event) {
            // Double tap zooms only when the collage supports zoom; otherwise it does nothing.
            if (collageView != null && collageView.isSupportZoom()) {
                collageView.zoomIn(event);
            }
        }

        @Override
        public void onStickerFocused(StickerDrawable sticker, boolean animate) {
            showStickerPanel(sticker);
            refreshEditorState();
        }

        @Override
        public void onStickerDelete(StickerDrawable sticker) {
            if (collageView != null) {
                // Invalidate redraws the collage without the removed sticker.
                collageView.removeSticker(sticker);
                collageView.invalidate();
                refreshEditorState();
            }
        }
    };

    @Override
    public PlusEditor getPlusEditor() {
        return plusEditor;
    }

    public CollageView getCollageView() {
        return collageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stckr_fragment_editor, container, false);
        collageView = (CollageView) view.findViewById(R.id.collageView);
        collageView.setImageLoader(createImageLoader());
        collageView.setOnStickerStateChangeListener(stickerStateListener);
        // The plus editor is set up before the collage is restored; its own saved state is applied
        // afterwards.
        plusEditor.init(view, collageView, getActivity(), this, savedInstanceState);

        PlusControl plusControl = plusEditor.getPlusControl();
        plusControl.setIconResProvider(new PlusControl.IconResProvider() {
            @Override
            public int getMainIconResId() {
                // Shows done while a sticker is focused and add-text otherwise, matching the two
                // branches of onClick.
                return collageView != null && collageView.getFocusedSticker() != null
                        ? R.drawable.stckr_ic_done : R.drawable.stckr_ic_add_text;
            }
        });

        // Saved state wins over the arguments, so after a rotation the edited collage returns
        // rather than the initial one; on a first start the argument collage is used, and only
        // without one is the bare image loaded.
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle("EXTRA_COLLAGE") : null;
        Bundle args = getArguments();
        if (state == null && args != null) {
            state = args.getBundle("EXTRA_COLLAGE");
        }
        if (state != null) {
            // The class loader lets the parcelables inside the bundle be rebuilt from this app's
            // classes.
            state.setClassLoader(getClass().getClassLoader());
            collageView.restoreState(state);
        } else if (args != null && args.getParcelable("EXTRA_IMAGE_URI") != null) {
            collageView.setImageUri((Uri) args.getParcelable("EXTRA_IMAGE_URI"));
        }
        plusEditor.restoreState(savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh start, so recreation after rotation does not track the page again.
        if (savedInstanceState == null) {
            trackPageOpened();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A panel restored by the fragment manager is kept; otherwise the panel follows the
        // focused sticker.
        if (findPanel() == null) {
            StickerDrawable focused = collageView != null ? collageView.getFocusedSticker() : null;
            if (focused != null) {
                showStickerPanel(focused);
            } else {
                showRootPanel();
            }
        }
        refreshEditorState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when there is no view, and then no collage is saved.
        Bundle state = getStateBundle();
        if (state != null) {
            outState.putBundle("EXTRA_COLLAGE", state);
        }
        plusEditor.saveState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so results started through the plus editor, such as the sticker picker, reach
        // it.
        plusEditor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Popups are hidden while the view still exists.
        plusEditor.hidePopups();
        super.onDestroyView();
    }

    /**
     * The collage (image, stickers, clips) as a Bundle, or null before the view exists.
     */
    public Bundle getStateBundle() {
        if (collageView == null) {
            return null;
        }
        Bundle state = new Bundle();
        collageView.saveState(state);
        return state;
    }

    /**
     * The "+" button applies the focused sticker, or adds a text sticker; the action buttons hand
     * their menu item id to {@link #onMenuAction(int)}.
     */
    @Override
    public void onClick(View v) {
        // One button with two roles, chosen by focus just as the icon provider chooses its icon.
        if (v.getId() == R.id.add) {
            if (collageView != null && collageView.getFocusedSticker() != null) {
                onDoneClicked();
            } else {
                plusEditor.addTextSticker();
            }
            refreshEditorState();
        } else {
            // Any other view id is taken to be a menu item id.
            onMenuAction(v.getId());
        }
    }

    /**
     * An action button was pressed; resId is the id of its menu item.
     */
    protected void onMenuAction(int resId) {
        // Only add_sticker is handled here; other ids do nothing unless a subclass overrides this.
        if (resId == R.id.add_sticker) {
            plusEditor.startStickerPicker(this);
        }
    }

    /**
     * Ends the editing of the focused sticker.
     */
    protected void onDoneClicked() {
        if (collageView != null && collageView.getFocusedSticker() != null) {
            // Focus is dropped before the root panel replaces the sticker panel.
            collageView.dropFocus(false);
            collageView.invalidate();
        }
        showRootPanel();
        refreshEditorState();
    }

    /**
     * Cancels the panel being edited: the changes since it opened are undone.
     */
    protected void onCloseClicked() {
        // Changes are restored while the panel is still shown and the sticker still focused,
        // before onDoneClicked drops focus.
        Fragment panel = findPanel();
        if (panel instanceof EditPanel) {
            ((EditPanel) panel).restoreChanges();
        }
        onDoneClicked();
    }

    /**
     * Brings the "+" icon, the toolbar and the result menu in line with the focused sticker.
     */
    protected void refreshEditorState() {
        if (getActivity() == null || collageView == null) {
            return;
        }
        // Resetting makes the plus button read the icon provider again.
        plusEditor.resetPlusImage();
        // posted after the panel transaction just committed, so the toolbar follows the panel shown
        collageView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    EditPanel.updateToolbar(getEditorToolbar(), findPanel());
                }
            }
        });
        // Runs at once, unlike the posted toolbar update.
        refreshResultMenu();
    }

    protected void refreshResultMenu() {
    }

    protected boolean shouldSkipAddActions() {
        return false;
    }

    protected void trackPageOpened() {
    }

    public void onResultStart() {
    }

    protected void markSuppressAnalytics() {
    }

    protected void onPageClosed(int swipesCount) {
    }

    protected void resetSuppressAnalytics() {
    }

    /**
     * The image (sticker null) or an image sticker was loaded.
     */
    protected void onContentLoaded(Uri uri, StickerDrawable sticker) {
        // Only the base image (sticker null) is passed on; loaded image stickers are ignored here.
        if (sticker == null) {
            onImageLoaded(uri, null);
        }
    }

    protected void onImageLoaded(Uri imageUri, StickerDrawable drawable) {
    }

    protected void onImageLoadFailed(Uri imageUri, Exception e) {
    }

    protected EditPanel.EditorToolbar getEditorToolbar() {
        return EditPanel.EditorToolbar.NONE;
    }

    protected IAsyncImageLoader createImageLoader() {
        return new AsyncImageLoader();
    }

    /**
     * True while a dialog fragment of the activity is shown.
     */
    protected boolean isDialogShowing() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // The list may be null, and fragments that are no longer added are skipped.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment && fragment.isAdded()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the activity's fragment manager, so this is null while there is no activity.
     */
    private Fragment findPanel() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity.getSupportFragmentManager().findFragmentById(R.id.bottom_panel) : null;
    }

    private void showRootPanel() {
        showPanel(new RootPanel());
    }

    /**
     * An open panel of the right type is reused, for example focusing text sticker B while text
     * sticker A's panel is open keeps that TextEditPanel and calls onFocusedStickerChanged(B).
     */
    private void showStickerPanel(StickerDrawable sticker) {
        Fragment current = findPanel();
        EditPanel panel;
        if (sticker instanceof TextStickerDrawable) {
            panel = current instanceof TextEditPanel ? null : new TextEditPanel();
        } else {
            panel = current instanceof Sticker ? null : new Sticker();
        }
        if (panel != null) {
            showPanel(panel);
        } else if (current instanceof EditPanel) {
            ((EditPanel) current).onFocusedStickerChanged(sticker);
        }
    }

    private void showPanel(EditPanel panel) {
        FragmentActivity activity = getActivity();
        // No transaction is started for a missing, finishing or detached activity.
        if (activity == null || isDetached() || activity.isFinishing()) {
            return;
        }
        Fragment current = findPanel();
        // Showing the root over the root is skipped, so the panel is not rebuilt.
        if (panel instanceof RootPanel && current instanceof RootPanel) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // With an empty back stack the root replaces the panel directly, tolerating a commit after
        // state was saved, and the toolbar is updated at once; every other case goes through
        // EditPanel.showPanel.
        if (panel instanceof RootPanel && fm.getBackStackEntryCount() == 0) {
            fm.beginTransaction().replace(R.id.bottom_panel, panel, "EditPanel").commitAllowingStateLoss();
            EditPanel.updateToolbar(getEditorToolbar(), panel);
        } else {
            EditPanel.showPanel(fm, getEditorToolbar(), panel);
        }
    }
}
