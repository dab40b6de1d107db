/*
 * Manages the floating action buttons that expand from the add button, plus the undo snackbar. The
 * first three items of a menu given to setMenu or inflateMenu appear as three buttons with labels,
 * and a button click reaches the host listener carrying the menu item's id. Opening and closing
 * animate the plus image level between 10000 and 8750, and open state is read from the first
 * label. saveState writes the open state and any undo state, and restore brings both back.
 */
package com.norvenia.stickers.editor;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.UndoPopup;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

public class Popups {
    private final Context context;
    private final View container;
    private final PlusControl plusControl;
    private final StickersImageView collageView;
    /**
     * True while the buttons were opened by showTemporarily; that open state is not saved.
     */
    private boolean addPending;
    private PopupWindow popupWindow;
    private UndoPopup undoPopup;
    /**
     * Reused view whose id is set to the clicked menu item's id before it is handed to the click
     * listener.
     */
    private View actionView;
    private Menu menu;
    private FloatingActionButton[] actionButtons;
    private TextView[] actionLabels;

    public Popups(Context context, View container, Bundle savedInstanceState, final View.OnClickListener clickListener) {
        this.context = context;
        this.container = container;
        this.actionView = new View(this.context);

        this.collageView = (StickersImageView) container.findViewById(R.id.collageView);
        this.plusControl = (PlusControl) container.findViewById(R.id.add);
        // Three button and label slots; a menu with more visible items shows only its first three.
        this.actionButtons = new FloatingActionButton[3];
        this.actionLabels = new TextView[3];

        actionButtons[0] = (FloatingActionButton) container.findViewById(R.id.add_action1);
        actionLabels[0] = (TextView) container.findViewById(R.id.add_action1_label);
        actionButtons[1] = (FloatingActionButton) container.findViewById(R.id.add_action2);
        actionLabels[1] = (TextView) container.findViewById(R.id.add_action2_label);
        actionButtons[2] = (FloatingActionButton) container.findViewById(R.id.add_action3);
        actionLabels[2] = (TextView) container.findViewById(R.id.add_action3_label);

        View.OnClickListener clickButton = new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // Maps a click on button i to menu item i; when no such item exists, the button
                // itself is forwarded. The popup closes after every click.
                for (int i = 0; i < actionButtons.length; i++) {
                    if (actionButtons[i] == clicked) {
                        if (menu != null && i < menu.size()) {
                            MenuItem menuItem = menu.getItem(i);
                            if (menuItem != null) {
                                actionView.setId(menuItem.getItemId());
                                clicked = actionView;
                            }
                        }
                        break;
                    }
                }
                clickListener.onClick(clicked);
                hideAddPopup();
            }
        };

        for (FloatingActionButton actionButton : actionButtons) {
            actionButton.setOnClickListener(clickButton);
        }
    }

    private int getMenuSize() {
        return menu != null ? menu.size() : 0;
    }

    public void inflateMenu(int addFragmentMenuId) {
        MenuInflater menuInflater = new MenuInflater(context);
        Menu menu = new MenuBuilder(context);
        menuInflater.inflate(addFragmentMenuId, menu);
        setMenu(menu);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;

        // Hidden item ids are gathered first and removed afterwards, because removing inside the
        // index loop would shift later items past the counter.
        ArrayList<Integer> hiddenItemIds = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).isVisible())
                hiddenItemIds.add(menu.getItem(i).getItemId());
        }
        for (int itemId : hiddenItemIds) {
            this.menu.removeItem(itemId);
        }

        for (int i = 0; i < actionButtons.length; i++) {
            FloatingActionButton fab = actionButtons[i];
            TextView tv = actionLabels[i];
            // Slots past the menu size are set GONE; slots within it get icon and title, while
            // their visibility is left to the show and hide methods.
            if (i < menu.size()) {
                MenuItem menuItem = menu.getItem(i);
                fab.setImageDrawable(menuItem.getIcon());
                tv.setText(menuItem.getTitle());
            } else {
                fab.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Undo state returns at once. A saved open popup is reopened 200 ms later, only if the
     * activity is still alive, with any error printed instead of thrown; otherwise the plus image
     * is set to level 10000.
     */
    public void restore(Bundle savedInstanceState, final Activity activity) {
        Bundle undoState = UndoPopup.getSavedState(savedInstanceState);
        if (undoState != null) {
            showUndo(undoState);
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_ADD_POPUP")) {
            collageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isActivityDestroyed(activity)) {
                        try {
                            showPopup();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 200);
        } else if (plusControl != null) {
            plusControl.setImageLevel(10000);
        }
    }

    public void dismissAll() {
        if (undoPopup != null) {
            undoPopup.hideSnackbar();
        }
        dismissPopupWindow();
    }

    public void saveState(Bundle outState) {
        if (undoPopup != null) {
            undoPopup.saveState(outState);
        }
        // An open popup is recorded only when showPopup opened it, not showTemporarily.
        if (isAddPopupVisible() && !addPending) {
            outState.putBoolean("EXTRA_ADD_POPUP", true);
        }
    }

    public void setAddVisible(boolean state) {
    }

    public void setPopupsEnabled(boolean state) {
    }

    /**
     * The field is cleared before dismissing, so a second call finds nothing to dismiss.
     */
    public void dismissPopupWindow() {
        PopupWindow pw = popupWindow;
        popupWindow = null;
        if (pw != null) {
            pw.dismiss();
        }
    }

    /**
     * Opens the buttons as pending and, 2000 ms later, closes them and performs a long click on
     * the plus if they are still open. Does nothing when they are open already.
     */
    public void showTemporarily() {
        if (plusControl != null && !isAddPopupVisible()) {
            showActions(true);
            plusControl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAddPopupVisible()) {
                        hideAddPopup();
                        plusControl.performLongClick();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Reads only the first label, which showActions makes visible in a posted runnable, so this
     * stays false until that runnable has run.
     */
    public boolean isAddPopupVisible() {
        return !(actionLabels[0].getVisibility() != View.VISIBLE);
    }

    /**
     * Only the first min(3, menu size) slots are hidden, matching what showActions shows.
     */
    public void hideAddPopup() {
        addPending = false;
        animateLevel(8750, 10000);
        int size = Math.min(actionButtons.length, getMenuSize());
        for (int i = 0; i < size; i++) {
            actionButtons[i].hide();
            actionLabels[i].setVisibility(View.GONE);
        }
    }

    public void showPopup() {
        showActions(false);
    }

    @SuppressLint("RtlHardcoded")
    private void showActions(boolean pending) {
        if (context == null || plusControl == null) {
            return;
        }

        addPending = pending;
        animateLevel(10000, 8750);

        int size = Math.min(actionButtons.length, getMenuSize());
        for (int i = 0; i < size; i++) actionButtons[i].show();

        // Labels appear one message-queue turn after the buttons start showing.
        container.post(new Runnable() {
            @Override
            public void run() {
                int size = Math.min(actionLabels.length, getMenuSize());
                for (int i = 0; i < size; i++) actionLabels[i].setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Moves the plus image level from start to end over 200 ms; updates are skipped when
     * plusControl is null.
     */
    private void animateLevel(int start, int end) {
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (plusControl == null || valueAnimator == null) return;
                plusControl.setImageLevel((Integer) valueAnimator.getAnimatedValue());
            }
        });
        anim.start();
    }

    /**
     * The undo popup is created on first use and reused after. Its label is the bundle's text
     * entry, or an empty string when the bundle or entry is missing. Undo re-adds the sticker from
     * the same bundle, selects and redraws it, and records a false removal for sticker URIs.
     */
    void showUndo(final Bundle state) {
        if (undoPopup == null) {
            undoPopup = new UndoPopup(collageView);
        }

        String label;

        if (state != null) {
            label = state.getString("text");
        } else {
            label = null;
        }

        if (label == null) label = "";

        undoPopup.show(label, new UndoPopup.Undoable(state) {
            @Override
            public void onUndo() {
                StickerDrawable selected = collageView.addStickerFromBundle(state);
                collageView.selectSticker(selected);
                collageView.invalidate();

                if (selected instanceof ImageStickerDrawable) {
                    Uri uri = ((ImageStickerDrawable) selected).getUri();
                    if (UriHelper.isStickerUri(uri)) {
                        AnalyticsHelper.trackStickerFalseRemoval(uri);
                    }
                }
            }
        });
    }

    /**
     * Discards the current undo offer when an undo popup exists.
     */
    void dismissUndo() {
        if (undoPopup != null) {
            undoPopup.discard();
        }
    }
}
