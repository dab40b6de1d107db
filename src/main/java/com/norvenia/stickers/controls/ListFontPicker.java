/*
 * Shows a horizontal, scrollable strip of font samples, each the text "Abc" drawn in one typeface,
 * and reports which one is tapped. The font ids come in order from a resource array, and the
 * adapter keeps the index of the selected id. The constructor scrolls to that index, and each bind
 * uses it to pick the highlighted background. A tap maps the item view's tag back to a position,
 * moves the selection, rebinds the old and new rows, then notifies the registered listener and
 * analytics.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.Utils;

public class ListFontPicker extends FrameLayout {
    public static final String TAG = ListFontPicker.class.getName();
    private FontListAdapter adapter;
    /**
     * Optional; stays null until setOnFontChangeListener is called, and clicks then skip the
     * callback.
     */
    private OnFontChangedListener fontChangedListener;

    public interface OnFontChangedListener {
        void onFontChanged(int fontId);
    }

    /**
     * fontId picks the initially highlighted font; if it is not in the resource array, position 0
     * is highlighted.
     */
    public ListFontPicker(Context context, int fontId) {
        super(context);
        inflate(getContext(), R.layout.stckr_font_picker, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new FontListAdapter(getContext(), fontId);
        list.setAdapter(adapter);
        // The position of the selected font in the ordered array is used as the scroll position.
        list.scrollToPosition(adapter.selectedPosition);
    }

    public void setOnFontChangeListener(OnFontChangedListener listener) {
        fontChangedListener = listener;
    }

    private class FontListAdapter extends RecyclerView.Adapter {
        public final String TAG = FontListAdapter.class.getName();

        public final String sampleText = "Abc";

        private final Context context;
        protected final LayoutInflater inflater;
        private final int[] fontIds;
        /**
         * Index into fontIds, not a font id; starts at 0 and only selectFont changes it.
         */
        private int selectedPosition;


        public FontListAdapter(Context context, int selectedFontId) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fontIds = context.getResources().getIntArray(R.array.stckr_ordered_font_ids);
            selectFont(selectedFontId);
        }

        /**
         * Scans the whole array without breaking, so with duplicate ids the last match wins, and
         * an id that is not present leaves the previous selection in place. For example, ids {5,
         * 7, 9} and 7 give position 1.
         */
        public void selectFont(int selectedFontId) {
            for (int i = 0; i < fontIds.length; i++) {
                if (fontIds[i] == selectedFontId) {
                    selectedPosition = i;
                }
            }
        }

        @Override
        public int getItemCount() {
            return fontIds.length;
        }

        public Object getTypeface(int i) {
            return AssetTypefaceManager.getTypeface(context, getFontId(i));
        }

        @Override
        public long getItemId(int i) {
            // The font id itself serves as the item id.
            return getFontId(i);
        }

        public int getFontId(int i) {
            return fontIds[i];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(inflater.inflate(R.layout.stckr_popup_font_list_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder holder1 = (ViewHolder) holder;
            int fontId = getFontId(position);
            Typeface typeface = (Typeface) getTypeface(position);
            TextView textView = holder1.textView;
            textView.setTypeface(typeface);
            // Font id 0x24 gets a smaller sample size, 0x17 dip, than every other font, which gets
            // 0x1a dip.
            int textSize = fontId == 0x24 ? 0x17 : 0x1a;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            textView.setText(sampleText);
            // The position tag is how the shared click listener learns which row was tapped.
            holder1.itemView.setTag(position);

            // Only the row at selectedPosition gets the highlight drawable; the others are reset
            // to transparent, which matters because holders are recycled.
            int backgroundResId = position != selectedPosition ? android.R.color.transparent : R.drawable.stckr_edit_panel_bg_grid_item_selected;
            textView.setBackgroundResource(backgroundResId);

            Utils.bindEmptyHolder(holder, position);
        }

        /**
         * One listener instance is shared by every ViewHolder.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // adapter here is the outer picker's field, not this adapter instance.
                if (adapter != null) {
                    // Saved before selectFont overwrites it, so the previously highlighted row can
                    // be rebound without its highlight.
                    int previousPosition = selectedPosition;
                    int position = (int) view.getTag();
                    int fontId = getFontId(position);

                    adapter.selectFont(fontId);
                    // Rebinding just these two rows swaps the highlight; tapping the selected row
                    // notifies the same position twice.
                    adapter.notifyItemChanged(previousPosition);
                    adapter.notifyItemChanged(position);

                    if (fontChangedListener != null) {
                        fontChangedListener.onFontChanged(fontId);
                    }

                    AnalyticsHelper.trackClickTextFont(fontId);
                }
            }
        };

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public ViewHolder(View view) {
                super(view);
                textView = (TextView) view.findViewById(android.R.id.text1);
                view.setOnClickListener(itemClickListener);
            }
        }
    }
}
