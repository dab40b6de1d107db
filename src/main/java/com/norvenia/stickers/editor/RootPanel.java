package com.norvenia.stickers.editor;

public class RootPanel extends EditPanel {
}
