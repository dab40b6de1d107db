/*
 * Shows a Snackbar that offers to undo one action, holding one Undoable at a time. Pressing the
 * action runs onUndo once and drops the undoable. show replaces a pending undoable without calling
 * its onDismissed, while discard calls onDismissed first. saveState keeps the undoable's Bundle
 * under "UndoSavedState", and getSavedState reads it back.
 */
package com.norvenia.stickers.controls;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.norvenia.stickers.R;

public final class UndoPopup
{
    public abstract static class Undoable
    {
        private Bundle state;

        public Undoable(Bundle state)
        {
            this.state = state;
        }

        public abstract void onUndo();
        public void onDismissed() { }
    }

    private View container;
    private Snackbar snackbar;
    private Undoable undoable;
    private UndoHandler undoHandler;
    private long shownAt;

    public UndoPopup(View container)
    {
        if (container == null)
        {
            throw new IllegalArgumentException("container must not be null.");
        }

        undoHandler = new UndoHandler();
        this.container = container;
    }

    public static Bundle getSavedState(Bundle savedInstanceState)
    {
        return savedInstanceState != null &&
                savedInstanceState.containsKey("UndoSavedState") ? savedInstanceState.getBundle("UndoSavedState") : null;
    }

    public void discard()
    {
        if (undoable != null) undoable.onDismissed();
        clearUndoable();
        hideSnackbar();
    }

    public void show(String action, Undoable undoable)
    {
        clearUndoable();
        hideSnackbar();

        snackbar = Snackbar.make(container, container.getResources().getString(R.string.undo_cap, action), Snackbar.LENGTH_LONG)
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar snackbar) {}
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {}
                })
                .setAction(R.string.undo, undoHandler).setActionTextColor(container.getResources().getColor(R.color.stckr_accent));
        this.undoable = undoable;
        // With a null undoable the snackbar is built but never shown.
        if (this.undoable != null)
        {
            shownAt = System.currentTimeMillis();
            snackbar.show();
        }
    }

    public void clearUndoable()
    {
        undoable = null;
    }

    public void hideSnackbar()
    {
        if (snackbar != null)
        {
            snackbar.dismiss();
        }
    }

    public void saveState(Bundle outState)
    {
        if (undoable != null && undoable.state != null)
        {
            // Nothing is saved once 4000 ms have passed since show.
            if (System.currentTimeMillis() - shownAt < 4000)
            {
                outState.putBundle("UndoSavedState", undoable.state);
            }
        }
    }

    private class UndoHandler implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (undoable != null)
            {
                undoable.onUndo();
                // Cleared after onUndo, so a second click does nothing.
                clearUndoable();
            }
        }
    }
}
