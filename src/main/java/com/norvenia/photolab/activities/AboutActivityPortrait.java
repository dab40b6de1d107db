package com.norvenia.photolab.activities;

/**
 * Adds nothing to AboutActivity; only the class differs (declared portrait-only in the manifest).
 */
public class AboutActivityPortrait extends AboutActivity {
}
