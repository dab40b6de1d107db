package com.norvenia.photolab.activities;

/**
 * Adds nothing to ShareActivity; only the class differs (declared portrait-only in the manifest).
 */
public class ShareActivityPortrait extends ShareActivity {
}
