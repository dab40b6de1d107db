/*
 * Tracks which kind of object the editor is working on, plus a bit set of flags, and can export
 * both as a Bundle that holds the mode name and the raw flags.
 */
package com.norvenia.stickers.models;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * The editor's current mode (what the user is editing) and its flags (hidden add button,
 * disabled popups).
 */
public class EditorMode {
    public static final int FLAG_ADD_HIDDEN = 1;
    public static final int FLAG_POPUPS_DISABLED = 2;

    public enum Mode {
        NONE, STICKER, TEXT
    }

    private Mode mode = Mode.NONE;
    private int flags = 0;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean hasFlags(int flags) {
        // True only when every bit of the argument is set. With flags 1, hasFlags(3) is false and
        // hasFlags(1) is true, and hasFlags(0) is always true.
        return (this.flags & flags) == flags;
    }

    public boolean isAddHidden() {
        return hasFlags(FLAG_ADD_HIDDEN);
    }

    public boolean isPopupsDisabled() {
        return hasFlags(FLAG_POPUPS_DISABLED);
    }

    public Parcelable getState() {
        Bundle state = new Bundle();
        state.putString("mode", mode.name());
        state.putInt("flags", flags);
        return state;
    }
}
