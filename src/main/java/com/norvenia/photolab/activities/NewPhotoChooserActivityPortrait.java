/*
 * A subclass with no body of its own.
 */
package com.norvenia.photolab.activities;

public class NewPhotoChooserActivityPortrait extends NewPhotoChooserActivity {
}
