/*
 * Adds nothing to PostprocessingActivity; createIntent starts it instead when
 * Utils.isPortraitLocked returns true.
 */
package com.norvenia.photolab.activities;

public class PostprocessingActivityPortrait extends PostprocessingActivity {

}
