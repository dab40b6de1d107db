/*
 * Subclass with no added behavior; createIntent launches it when Utils.isPortraitLocked returns
 * true.
 */
package com.norvenia.neuro.activities;

public class CompositionCreateActivityPortrait extends CompositionCreateActivity {
}
