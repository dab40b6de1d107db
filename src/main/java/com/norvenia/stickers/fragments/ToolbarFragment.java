package com.norvenia.stickers.fragments;

public class ToolbarFragment extends com.norvenia.photolab.fragments.ToolbarFragment {
}
