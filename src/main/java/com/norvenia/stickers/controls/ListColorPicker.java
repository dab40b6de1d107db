/*
 * Shows a horizontal strip of color swatches from a resource array, with the entry matching the
 * initial color selected and scrolled into view. A tap reads the color from the item's tag, stores
 * it in both the picker and the adapter, and redraws the list. It then reports the color to the
 * listener, masked by the initial alpha. An entry whose RGB equals a fixed marker value shows a
 * 3x3 grid of text colors instead of a solid swatch.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;

public class ListColorPicker extends FrameLayout {

    public static final String TAG = ListColorPicker.class.getName();
    private int selectedColor;
    private int rgbMask;
    private OnColorChangedListener listener;
    private RecyclerView recyclerView;

    public interface OnColorChangedListener {
        public void onColorChanged(int color);
    }

    public ListColorPicker(Context context, int initColor) {
        super(context);

        // rgbMask keeps all RGB bits plus the initial alpha. Example: initColor 0x80FF0000 gives
        // mask 0x80FFFFFF, so picking 0xFF00FF00 reports 0x8000FF00. The stored selection is then
        // made fully opaque before it is compared with array entries.
        rgbMask = 0xffffff | initColor;
        initColor = 0xff000000 | initColor;

        // Must run before the adapter is built, since the adapter takes selectedColor.
        setColor(initColor);

        inflate(getContext(), R.layout.stckr_color_picker, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        ColorListAdapter adapter = new ColorListAdapter(getContext(), selectedColor);
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Falls back to position 0 when no entry equals the selected color.
        recyclerView.scrollToPosition(adapter.findSelectedIndex());
    }

    private class ColorListAdapter extends RecyclerView.Adapter {
        public final String TAG = ColorListAdapter.class.getName();
        private final int[] colors;
        ShapeDrawable swatchDrawable;
        private int selectedColor;
        protected final LayoutInflater inflater;

        public ColorListAdapter(Context context, int selectedColor) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources res = context.getResources();
            colors = res.getIntArray(R.array.stckr_color_collection);

            setSelectedColor(selectedColor);

            // The Shape's width and height come from the bounds set below, so with 100x100 each
            // cell is about 33.3 px. TextStickerDrawable.TEXT_COLORS needs at least nine entries.
            swatchDrawable = new ShapeDrawable(new Shape() {
                final int gridSize = 3;

                @Override
                public void draw(Canvas canvas, Paint paint) {
                    final float cellWidth = getWidth() / (float) gridSize;
                    final float cellHeight = getHeight() / (float) gridSize;

                    // 3x3 grid of the first nine text colors
                    for (int i = 0; i < 9; ++i) {
                        paint.setColor(TextStickerDrawable.TEXT_COLORS[i]);
                        int col = i % gridSize;
                        int row = i / gridSize;
                        canvas.drawRect(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight, paint);
                    }
                }
            });

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            swatchDrawable.setBounds(0, 0, 100, 100);
            swatchDrawable.setIntrinsicWidth(100);
            swatchDrawable.setIntrinsicHeight(100);
            swatchDrawable.getPaint().set(paint);
        }

        public void setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
        }

        /**
         * Compares exactly, alpha included; no match returns 0, the same as a match at the first
         * entry.
         */
        public int findSelectedIndex() {
            for (int i = 0; i < colors.length; ++i) {
                if (colors[i] == selectedColor)
                    return i;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        public Object getItem(int position) {
            // Colors travel as item IDs: getItemId widens the int to a long and this casts it
            // back, so the value is unchanged.
            return (int) getItemId(position);
        }

        @Override
        public long getItemId(int position) {
            return colors[position];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.stckr_popup_color_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder v = (ViewHolder) holder;
            int color = (int) getItem(position);
            // Only the low 24 bits are compared, so the marker entry matches whatever its alpha.
            if ((0xffffff & color) == (0x12345)) {
                v.iconView.setImageDrawable(swatchDrawable);
            } else {
                // Alpha is ANDed with 0xdd, so swatches are drawn slightly translucent.
                v.iconView.setImageDrawable(new ColorDrawable((0xddffffff & color)));
            }
            setItemSelected(v.itemView, color == selectedColor);
            // The tag carries the color to the shared click listener.
            v.itemView.setTag(color);
            Utils.bindEmptyHolder(holder, position);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;

            public ViewHolder(View v) {
                super(v);
                iconView = (ImageView) v.findViewById(android.R.id.icon);
                // clickListener belongs to the enclosing picker and is a field initializer, so it
                // is set before the constructor builds the adapter and any holders.
                v.setOnClickListener(clickListener);
            }
        }

        public void setItemSelected(View itemView, boolean selected) {
            // Only FrameLayout items get the selected or normal foreground; other views are
            // ignored.
            if (itemView != null && itemView instanceof FrameLayout)
                ((FrameLayout) itemView).setForeground(itemView.getResources().getDrawable(selected ? R.drawable.stckr_edit_panel_bg_grid_item_selected : R.drawable.stckr_grid_selector));
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks before the list is set up are ignored.
            if (recyclerView == null || recyclerView.getAdapter() == null)
                return;
            int color = (int) view.getTag();
            setColor(color);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            ((ColorListAdapter) adapter).setSelectedColor(color);
            adapter.notifyDataSetChanged();
            notifyColorChanged();
        }
    };

    private void setColor(int color) {
        selectedColor = color;
    }

    private int getColor() {
        return selectedColor & rgbMask;
    }

    private void notifyColorChanged() {
        if (listener != null) {
            // Reports the masked color, not the raw selection, as worked through in the
            // constructor.
            listener.onColorChanged(getColor());
        }
    }

    public void setOnColorChangeListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
