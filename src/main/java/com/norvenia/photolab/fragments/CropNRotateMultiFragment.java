/*
 * Shows every crop model as a numbered thumbnail in a scrolling list beside the shared crop view,
 * so the user can crop several images one after another. It builds on CropNRotateFragment's models
 * array, activeIndex, cropView and showModel. Tapping a thumbnail first stores the crop view's
 * current state into the model being left. It then moves activeIndex, updates the list's highlight
 * and shows the tapped model. The nested adapter loads each thumbnail through Glide and tracks the
 * highlighted row, redrawing only the two rows whose checked state changes.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.RecentCursorAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class CropNRotateMultiFragment extends CropNRotateFragment {

    @SuppressWarnings("unused")
    public static final String TAG = Utils.getClassTag(CropNRotateMultiFragment.class);

    private ImageRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate_multi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        final Resources res = activity.getResources();
        final RecyclerView imageStack = (RecyclerView) view.findViewById(R.id.imageStack);

        // The orientation comes from a boolean resource, so each resource configuration can choose
        // a horizontal or vertical list without code changes.
        final boolean isOrientationHorizontal = res.getBoolean(R.bool.chosen_list_orientation_horizontal);

        final RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(activity, isOrientationHorizontal ? LinearLayoutManager.HORIZONTAL
                        : LinearLayoutManager.VERTICAL, false);

        imageStack.setLayoutManager(layoutManager);

        final int edgePadding = res.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        final int divider = res.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With no divider, the edge gap becomes list padding, and clipToPadding is turned off so
        // rows still scroll through that padding; otherwise a spacing decoration handles both the
        // divider and the edges, with arguments picked by orientation.
        if (divider == 0) {
            imageStack.setPadding(edgePadding, imageStack.getPaddingTop(), edgePadding,
                    imageStack.getPaddingBottom());
            imageStack.setClipToPadding(false);
        } else {
            imageStack.addItemDecoration(isOrientationHorizontal ?
                    new ListSpacingItemDecoration(divider, edgePadding, 0, edgePadding, 0) :
                    new ListSpacingItemDecoration(divider, 0, edgePadding, 0, edgePadding));
        }

        adapter = new ImageRecyclerViewAdapter(activity, models);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                final int newPosition = holder.getAdapterPosition();
                // A holder with no adapter position, such as one being removed or rebound, is
                // ignored so the index below is never -1.
                if (newPosition == RecyclerView.NO_POSITION) return;

                // Order matters: the crop view still shows the old model here, so its state must
                // be copied into models[prevActiveIndex] before showModel replaces it. For
                // example, with activeIndex 0 and a tap on row 2, models[0] keeps its edits,
                // activeIndex becomes 2, row 2 is highlighted and models[2] is shown.
                if (newPosition != activeIndex) {
                    // save current state
                    int prevActiveIndex = activeIndex;
                    activeIndex = newPosition;
                    models[prevActiveIndex].cropState = cropView.getCropState();

                    adapter.setSelectedPosition(newPosition);
                    showModel(models[newPosition]);
                }
            }
        });
        // The adapter is not attached yet, so this only records the starting highlight and sends
        // no change notifications.
        adapter.setSelectedPosition(activeIndex);

        imageStack.setAdapter(adapter);
    }

    /**
     * Left empty, so this screen builds none of the base class's aspect buttons.
     */
    @Override
    protected void setupAspectButtons(View view) {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After state is restored, each model's cropState.cache is cleared, so no cached crop data
        // is carried over from before.
        if (!Utils.isEmptyArray(models)) {
            for (CropNRotateModel model : models) {
                model.cropState.cache = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter, which the click listener and the view setup share through this field.
        adapter = null;
    }

    /**
     * Binds the models to checkable thumbnail rows and forwards row taps to one
     * OnItemClickListener. Item ids equal positions, which stay fixed because the backing list is
     * a fixed-size view of the array.
     */
    static class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {
        private final Context appContext;
        private final LayoutInflater inflater;
        private final Drawable placeholder;
        private final List<CropNRotateModel> models;
        private final RequestManager glide;
        /**
         * Stored as a long but only ever set from int positions; NO_POSITION (-1) means no row is
         * highlighted.
         */
        private long selectedPosition = RecyclerView.NO_POSITION;
        private OnItemClickListener itemClickListener;
        /**
         * Set only while the adapter is attached, and used to skip notifications when no list is
         * there to redraw.
         */
        private RecyclerView recyclerView;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public StatedFrameLayout container;
            public ImageView image;
            public TextView label;

            public ViewHolder(View view) {
                super(view);
                container = (StatedFrameLayout) view;
                image = (ImageView) view.findViewById(android.R.id.icon);
                label = (TextView) view.findViewById(android.R.id.text1);
                label.setTypeface(AssetTypefaceManager.getRobotoLight(appContext));

                // The listener is read when the click happens, so a listener set after this holder
                // was created still receives the tap.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(ViewHolder.this);
                        }
                    }
                });
            }
        }

        public ImageRecyclerViewAdapter(Context context, CropNRotateModel[] imagePairs) {
            // The application context, rather than the context passed in, is kept for typeface
            // lookup and image rotation queries.
            this.appContext = context.getApplicationContext();
            this.inflater = LayoutInflater.from(context);

            this.placeholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);

            // Arrays.asList wraps the array without copying, so later changes to the array's
            // elements show up here and the size stays fixed.
            this.models = Arrays.asList(imagePairs);
            this.glide = Glide.with(context);

            setHasStableIds(true);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            this.recyclerView = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public long getItemId(int position) {
            // Because the list never reorders, the position itself serves as a stable id.
            return position >= 0 ? position : RecyclerView.NO_ID;
        }

        public CropNRotateModel getModel(int position) {
            return models.get(position);
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.crop_multi_item, parent, false);
            return new ViewHolder(v);
        }

        public void bindItem(final ViewHolder holder, final int position) {
            // Clearing first cancels any load still pending for a recycled ImageView, so an older
            // row's image cannot arrive after this bind.
            Glide.clear(holder.image);

            // Labels count from 1, so position 0 reads "1".
            holder.label.setText(String.valueOf(position + 1));

            final ImageUriPair pair = getModel(position).uriPair;

            int imageRotation;
            if (Utils.isEmptyUri(pair.remoteUri)
                    && (imageRotation = Utils.getImageRotation(appContext, pair.previewUri)) > 0) {
                holder.image.setImageResource(imageRotation);
            } else {
                // The listener's onException retries remoteUri directly as a bitmap, with full
                // disk caching and the placeholder on error. It returns true so Glide applies no
                // error handling of its own. onResourceReady returns false so Glide sets the
                // loaded bitmap as usual.
                RecentCursorAdapter.loadWithFallback(glide, pair.remoteUri, pair.localUri, pair.previewUri,
                        holder.image, null, new RequestListener<Uri, Bitmap>() {
                            @Override
                            public boolean onException(Exception exception, Uri uri, Target<Bitmap> target, boolean isFirstResource) {
                                glide.load(pair.remoteUri)
                                        .asBitmap()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .error(placeholder)
                                        .dontAnimate()
                                        .into(holder.image);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        });
            }

            // The checked look follows selectedPosition, so when a changed row is rebound after a
            // notification its highlight is corrected.
            holder.container.setChecked(position == selectedPosition);

            Utils.setListItemDescription(holder, position);
        }

        void setSelectedPosition(int selectedPosition) {
            // Repeating the current selection changes nothing and notifies no rows.
            if (this.selectedPosition == selectedPosition) return;

            int oldPosition = (int) this.selectedPosition;
            this.selectedPosition = selectedPosition;
            if (recyclerView == null) {
                return;
            }

            // Only the previous and new rows are rebound. For example, moving from 0 to 2 notifies
            // rows 0 and 2, while a first selection from -1 notifies only the new row.
            if (oldPosition >= 0) {
                notifyItemChanged(oldPosition);
            }

            if (selectedPosition >= 0) {
                notifyItemChanged(selectedPosition);
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }
    }
}
