package com.norvenia.stickers.controls;

public class OpacityPicker extends android.view.View {
}
