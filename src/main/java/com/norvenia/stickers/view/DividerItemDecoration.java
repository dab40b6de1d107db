package com.norvenia.stickers.view;

public class DividerItemDecoration extends android.support.v7.widget.RecyclerView.ItemDecoration {
}
