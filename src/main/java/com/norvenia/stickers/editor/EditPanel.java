/*
 * Base for the editor's bottom panels, which are fragments swapped into one container and stacked
 * on the back stack. showPanel performs the swap and calls updateToolbar, so the toolbar's title
 * and visibility follow the panel being shown. Each panel takes a Bundle snapshot of the
 * CollageView state when its view is created and keeps it across instance-state saves.
 * restoreChanges can reapply that snapshot, which lets edits made while the panel is open be
 * rolled back.
 */
package com.norvenia.stickers.editor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.fragments.ToolbarFragment;

import java.util.List;

public abstract class EditPanel extends ToolbarFragment {
    /**
     * Snapshot of the collage state; it is null when no CollageView was found, or after
     * discardChanges.
     */
    private Bundle savedChanges;

    /**
     * Receives title and visibility updates from updateToolbar; NONE ignores every call, for
     * callers that have no toolbar.
     */
    public static interface EditorToolbar {
        public void setTitle(int titleResId);
        public void clearTitle();
        public void setVisibility(int visibility);

        EditorToolbar NONE = new EditorToolbar() {
            @Override
            public void setTitle(int titleResId) {
            }

            @Override
            public void clearTitle() {
            }

            @Override
            public void setVisibility(int visibility) {
            }
        };
    }

    public abstract int getLayoutResId();

    public abstract int getTitleResId();

    public boolean shouldShowToolbar() {
        return true;
    }

    protected static CollageView findCollageView(Activity activity) {
        // Returns null when the activity is null, as before attach or after detach.
        return activity != null ? (CollageView) activity.findViewById(R.id.collageView) : null;
    }

    protected CollageView getCollageView() {
        return findCollageView(getActivity());
    }

    protected StickerDrawable getFocusedSticker() {
        final CollageView collageView = getCollageView();
        return collageView != null ? collageView.getFocusedSticker() : null;
    }

    /**
     * Returns the PlusEditor of the first fragment in the manager that implements
     * PlusEditorProvider, or null when none does.
     */
    protected PlusEditor getPlusEditor() {
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            final List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof PlusEditor.PlusEditorProvider) {
                        return ((PlusEditor.PlusEditorProvider) fragment).getPlusEditor();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fragments that are not EditPanels leave the toolbar unchanged; a RootPanel clears the title,
     * while any other panel shows its own title resource.
     */
    public static void updateToolbar(EditorToolbar toolbar, Fragment currentFragment) {
        if (currentFragment instanceof EditPanel) {
            if (currentFragment instanceof RootPanel) {
                toolbar.clearTitle();
            } else {
                toolbar.setTitle(((EditPanel) currentFragment).getTitleResId());
            }
            toolbar.setVisibility(((EditPanel) currentFragment).shouldShowToolbar() ? View.VISIBLE : View.GONE);
        }
    }

    public static void showPanel(FragmentManager fm, EditorToolbar toolbar, EditPanel panel) {
        // pop pending edit panels off the back stack; a root panel is shown by popping alone
        boolean fastExit = fm.getBackStackEntryCount() > 0;
        // When the stack is non-empty and a RootPanel is requested, popping all entries is enough
        // to return to it; no transaction is committed and the toolbar is not updated on this
        // path.
        if(fm.getBackStackEntryCount() > 0  && panel instanceof RootPanel) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (fastExit) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Runs the pop synchronously so the replace below starts from an empty back stack;
                // when something was popped, the outgoing panel uses the fast exit animation.
                fm.executePendingTransactions();
            }

            // addToTransaction puts the entry on the back stack under the class name, and
            // subclasses can override it to change that.
            panel.addToTransaction(fm.beginTransaction().setCustomAnimations(R.anim.stckr_edit_panel_pop_enter,
                    fastExit ? R.anim.stckr_edit_panel_exit_fast : R.anim.stckr_edit_panel_exit,
                    R.anim.stckr_edit_panel_enter, R.anim.stckr_edit_panel_pop_exit)
                    .replace(R.id.bottom_panel, panel, "EditPanel")).commit();

            updateToolbar(toolbar, panel);
        }
    }

    public FragmentTransaction addToTransaction(FragmentTransaction transaction) {
        return transaction.addToBackStack(getClass().getName());
    }

    public void onFocusedStickerChanged(StickerDrawable current) {
        // implementation do not required
    }

    static private final int[] STATE_CHECKED_SET = {android.R.attr.state_checked};
    static private final int[] STATE_EMPTY_SET = {};

    /**
     * Reapplies the snapshot taken at view creation or by the last captureChanges; does nothing
     * when that snapshot is null.
     */
    public void restoreChanges() {
        if (savedChanges != null) {
            applyChanges(savedChanges);
        }
    }

    protected Bundle collectChanges() {
        final CollageView collageView = getCollageView();
        if (collageView != null) {
            Bundle bundle = new Bundle();
            collageView.saveState(bundle);
            return bundle;
        }
        return null;
    }

    protected void applyChanges(Bundle changes) {
        final CollageView collageView = getCollageView();
        if (changes != null && collageView != null) {
            collageView.restoreState(changes);
        }
    }

    public void captureChanges() {
        savedChanges = collectChanges();
    }

    public void discardChanges() {
        savedChanges = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view snapshots the collage as it stands now. After recreation, the earlier
        // snapshot is restored instead, so it still reflects the state from before the panel
        // opened.
        View view = inflater.inflate(getLayoutResId(), container, false);
        if (savedInstanceState != null) {
            savedChanges = savedInstanceState.getBundle("savedChanges");
        } else {
            savedChanges = collectChanges();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("savedChanges", savedChanges);
    }

    /**
     * Replaces any children of the container with view, which slides in from the bottom over 200
     * ms; does nothing without an activity.
     */
    protected void attachView(ViewGroup container, View view) {
        if (container != null && view != null
                && getActivity() != null)
        {
            Animation inAnimation = AnimationUtils.makeInChildBottomAnimation(getActivity());
            inAnimation.setDuration(200);
            view.setAnimation(inAnimation);
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            container.addView(view);
        }
    }

    protected void detachViews(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Only ImageViews are tinted: the current drawable is wrapped and tinted with the
     * stckr_btn_icon color.
     */
    protected static void tintIcon(View icon) {
        if (icon instanceof ImageView) {
            final ImageView imageView = (ImageView) icon;
            Drawable original = imageView.getDrawable();
            Drawable dr = DrawableCompat.wrap(original);
            DrawableCompat.setTint(dr, ContextCompat.getColor(icon.getContext(), R.color.stckr_btn_icon));
            imageView.setImageDrawable(dr);
            icon.invalidate();
        }
    }

    /**
     * Switches the drawable state between checked and no state, so a state-list drawable shows its
     * matching image.
     */
    protected static void setCheckedState(ImageView button, boolean checked) {
        button.setImageState(checked ? STATE_CHECKED_SET : STATE_EMPTY_SET, true);
        button.invalidate();
    }
}
