package com.norvenia.photolab.activities;

/**
 * Adds nothing to ProBannerActivity; only the class differs (declared portrait-only in the manifest).
 */
public class ProBannerActivityPortrait extends ProBannerActivity {
}
