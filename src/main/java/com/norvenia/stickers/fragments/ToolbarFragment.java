package com.norvenia.stickers.fragments;

/**
 * Base of the sticker screens' fragments: the app's fragment base, plus the busy guard that
 * click handlers check.
 */
public class ToolbarFragment extends com.norvenia.photolab.fragments.ToolbarFragment {

    /**
     * True while the fragment cannot take user actions: it is not attached, being removed, or
     * one of its loaders is running.
     */
    protected boolean isBusy() {
        return !isAdded() || isRemoving() || getLoaderManager().hasRunningLoaders();
    }
}
