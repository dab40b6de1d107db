package com.norvenia.stickers.view;

public class TextStylePreView extends android.view.View {
}
