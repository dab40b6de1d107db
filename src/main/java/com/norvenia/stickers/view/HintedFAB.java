package com.norvenia.stickers.view;

public class HintedFAB extends android.support.design.widget.FloatingActionButton {
}
