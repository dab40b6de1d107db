/*
 * Shows a horizontal strip of text-style previews, each rendering "Abc" in one entry of the shared
 * TextStyle.styles array, and reports which one is tapped. The constructor finds the starting
 * index by equality, hands it to the adapter as the highlighted position and scrolls there. A tap
 * reads the position from the item view's tag and passes it to TextStyle.setCurrent. It then moves
 * the highlight, rebinds the whole list, and informs the listener and analytics.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.view.TextStylePreView;

public class ListTextStylePicker extends FrameLayout {
    public static final String TAG = ListTextStylePicker.class.getName();
    /**
     * Captured once from the static TextStyle.styles; the adapter receives this same array
     * reference.
     */
    private final TextStyle[] styles = TextStyle.styles;
    private StyleListAdapter adapter;
    private OnStyleChangedListener styleChangedListener;

    public interface OnStyleChangedListener {
        void onStyleChanged(TextStyle textStyle);
    }

    /**
     * selected only decides the initial highlight and scroll position; no listener is called here.
     */
    public ListTextStylePicker(Context context, TextStyle selected) {
        super(context);
        inflate(getContext(), R.layout.stckr_font_picker, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        int index = indexOfStyle(selected);
        adapter = new StyleListAdapter(getContext(), styles, index);
        list.setAdapter(adapter);
        list.scrollToPosition(index);
    }

    /**
     * Returns the first index whose entry equals selected, or 0 when none does, so an unknown
     * style highlights the first entry.
     */
    private int indexOfStyle(TextStyle selected) {
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    public void setOnStyleChangedListener(OnStyleChangedListener listener) {
        styleChangedListener = listener;
    }

    private class StyleListAdapter extends RecyclerView.Adapter {
        public final String TAG = StyleListAdapter.class.getName();
        public final String sampleText = "Abc";
        private final Context context;
        protected final LayoutInflater inflater;
        private final TextStyle[] styles;
        /**
         * Position in styles; set at construction and by setSelectedPosition, which is how clicks
         * change it.
         */
        private int selectedPosition;

        public StyleListAdapter(Context context, TextStyle[] styles, int selectedPosition) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.styles = styles;
            this.selectedPosition = selectedPosition;
        }

        /**
         * Refreshes no rows by itself; the caller must notify the adapter afterwards, as the click
         * handler does.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public int getItemCount() {
            return styles.length;
        }

        public Object getStyle(int i) {
            return styles[i];
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the item id.
            return i;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new ViewHolder(inflater.inflate(R.layout.stckr_popup_text_style_list_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder holder1 = (ViewHolder) holder;
            TextStyle style = (TextStyle) getStyle(position);
            TextStylePreView preView = holder1.preview;
            preView.setTextStyle(style);
            preView.setText(sampleText);
            // Stores the position so the shared click listener can map the tapped view back to its
            // style.
            holder1.itemView.setTag(position);
            // Recycled holders need the transparent reset, otherwise a stale highlight would show
            // on another row.
            int backgroundResId = position != selectedPosition ? android.R.color.transparent : R.drawable.stckr_edit_panel_bg_grid_item_selected;
            preView.setBackgroundResource(backgroundResId);

            Utils.bindEmptyHolder(holder, position);
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    int position = (int) view.getTag();
                    // The global TextStyle.setCurrent call happens before the listener is
                    // notified, so listener code runs after it.
                    TextStyle.setCurrent(position);
                    // Indexes TextStyle.styles directly rather than going through the adapter's
                    // reference.
                    TextStyle currentStyle = TextStyle.styles[position];
                    adapter.setSelectedPosition(position);
                    // Rebinds every row, which clears the old highlight without tracking its
                    // former position.
                    adapter.notifyDataSetChanged();
                    if (styleChangedListener != null) {
                        styleChangedListener.onStyleChanged(currentStyle);
                    }

                    AnalyticsHelper.trackClickTextStyle(position);
                }
            }
        };

        class ViewHolder extends RecyclerView.ViewHolder {
            public TextStylePreView preview;

            public ViewHolder(View view) {
                super(view);
                preview = (TextStylePreView) view.findViewById(android.R.id.text1);
                view.setOnClickListener(itemClickListener);
            }
        }
    }
}
