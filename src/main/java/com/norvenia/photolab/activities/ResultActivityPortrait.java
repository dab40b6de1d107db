package com.norvenia.photolab.activities;

/**
 * Adds nothing to ResultActivity; only the class differs (declared portrait-only in the manifest).
 */
public class ResultActivityPortrait extends ResultActivity {
}
