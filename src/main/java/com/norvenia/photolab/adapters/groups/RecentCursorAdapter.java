/*
 * Shows recent photos from a cursor as a grid of thumbnails. Each row gives a source URI in column
 * 0, a remote URI in column 1, a cached file URI in column 2 and a notifications flag in column 5.
 * Binding tries the cached file, then the source, then the remote URI through Glide. A shared
 * listener records URIs whose final request failed, and those rows stay unselectable until a new
 * cursor is swapped in or they load. Checked rows are kept by a MultiChoiceController, which is
 * restored from and saved to a Bundle and uses the RecyclerView captured on attach to set up new
 * holders.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RecentCursorAdapter extends CursorRecyclerViewAdapter {

    private static final String TAG = Utils.getClassTag(RecentCursorAdapter.class);
    /**
     * Key for the checked positions in the saved Bundle; it is derived from the class tag so it
     * does not clash with other entries in the same Bundle.
     */
    private static final String multiChoiceKey = TAG.toLowerCase() + "_multi_choice_list";
    private final RequestManager glideManager;
    private final OnItemClickListener itemClickListener;
    private final Drawable errorPlaceholder;
    private final LayoutInflater inflater;
    private MultiChoiceController<RecentHolder> multiChoiceController;
    private final Context context;
    /**
     * Set only while attached and null otherwise, in which case new holders skip multi-choice
     * setup and clearSelection passes null to the controller.
     */
    private RecyclerView recyclerView;

    public RecentCursorAdapter(Context context, Bundle savedInstanceState, OnItemClickListener itemClickListener, MultiChoiceController.OnMultiChoiceListener onMultiChoiceListener) {
        // Starts with no cursor; rows appear once swapCursor supplies one.
        super(null);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
        this.itemClickListener = itemClickListener;

        // The saved selection is restored only when the Bundle holds a non-empty list; a missing
        // or empty list gives null, so the controller starts with nothing checked.
        ArrayList<Integer> multiChoices = savedInstanceState != null && savedInstanceState.getIntegerArrayList(multiChoiceKey) != null
                && savedInstanceState.getIntegerArrayList(multiChoiceKey).size() > 0 ? savedInstanceState.getIntegerArrayList(multiChoiceKey) : null;
        this.multiChoiceController = new MultiChoiceController<>(this, onMultiChoiceListener, multiChoices);

        glideManager = Glide.with(context);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * The host must call this while saving its own state to keep checked positions across
     * recreation; the key matches the one read in the constructor.
     */
    public void saveState(Bundle outState) {
        this.multiChoiceController.saveState(outState, multiChoiceKey);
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

    /**
     * The stable id is the hash of the source URI string in column 0, so the same photo keeps its
     * id when rows move. Negative or out-of-range positions and rows with a null source get -1.
     * Distinct URIs can share a hash, and the shared cursor is moved as a side effect.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0) return -1;

        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return -1;
        }

        String uri1 = cursor.getString(0);
        return uri1 != null ? uri1.hashCode() : -1;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        bindRecentHolder((RecentHolder) holder, position, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecentHolder(parent, viewType);
    }

    protected int getLayoutResId() {
        return R.layout.new_photo_chooser_recent_item;
    }

    public RecentHolder createRecentHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(getLayoutResId(), parent, false);
        RecentHolder recentHolder = new RecentHolder(itemView, itemClickListener);

        // Multi-choice wiring needs the RecyclerView, so it is skipped for holders created while
        // the adapter is not attached.
        if (recyclerView != null)
            multiChoiceController.setupHolder(recyclerView, recentHolder);

        return recentHolder;
    }

    public void bindRecentHolder(RecentHolder holder, int position, Cursor cursor) {
        // Cancels any request still bound to this recycled ImageView, so a late result from an
        // earlier row cannot land on this one.
        Glide.clear(holder.icon);

        // Recycled views can come back hidden or still pressed from earlier use, so both states
        // are reset before binding.
        if (holder.itemView.getVisibility() != View.VISIBLE) {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        if (holder.itemView.isPressed()) {
            holder.itemView.setPressed(false);
        }

        Uri cachedFileUri = Utils.parseUri(cursor.getString(2));
        Uri remoteUri = Utils.parseUri(cursor.getString(1));

        Log.d(TAG, "position: " + position + ", source: " + cursor.getString(0));
        int rotation;
        if (Utils.isEmptyUri(cachedFileUri) && (rotation = Utils.getImageRotation(context, remoteUri)) > 0) {
            holder.icon.setImageResource(rotation);
        } else {
            Uri sourceUri = Uri.parse(cursor.getString(0));

            // Order of attempts is cached file, source, remote; loadWithFallback drops any that
            // are empty.
            loadWithFallback(glideManager, cachedFileUri,
                    sourceUri, remoteUri, holder.icon, errorPlaceholder, imageLoadListener);
        }

        // Any non-zero value in column 5 shows the notifications badge.
        boolean hasNotifications = cursor.getInt(5) != 0;
        holder.notifications.setVisibility(hasNotifications ? View.VISIBLE : View.GONE);

        // Checked state follows the adapter position rather than the photo, so it is reapplied on
        // every bind.
        multiChoiceController.updateChecked(holder, position);
    }

    /**
     * A row stops being selectable once its source URI string is a key in failedUris, in addition
     * to whatever the base class rejects.
     */
    @Override
    public boolean isItemSelectable(int position) {
        if (!super.isItemSelectable(position)) return false;

        Cursor cursor = getCursor(position);
        if (cursor == null) return false;

        String sourceUri = cursor.getString(0);
        return !failedUris.containsKey(sourceUri);
    }

    /**
     * Loads the first non-empty of up to three URIs and, on failure, calls itself again with the
     * ones left. Example with a, b and c all set: a loads with a fallback listener; if it fails
     * the call repeats with (b, c, null); if b fails, with (c, null, null). Only c then remains,
     * so the error placeholder and the caller's listener are attached to that last request. The
     * caller's listener therefore hears only about the final request of the chain, or about there
     * being no usable URI.
     */
    public static void loadWithFallback(final RequestManager requestManager, final Uri uri1,
                                        final Uri uri2, final Uri uri3, final ImageView view, final Drawable placeholder,
                                        final RequestListener<Uri, Bitmap> listener) {
        final ArrayList<Uri> uris = new ArrayList<>(3);
        if (!Utils.isEmptyUri(uri1)) {
            uris.add(uri1);
        }
        if (!Utils.isEmptyUri(uri2)) {
            uris.add(uri2);
        }
        if (!Utils.isEmptyUri(uri3)) {
            uris.add(uri3);
        }

        final int count = uris.size();
        // With no usable URI nothing is requested: the placeholder, if any, is shown and the
        // listener is told of the failure directly.
        if (count <= 0) {
            if (placeholder != null) {
                view.setImageDrawable(placeholder);
            }
            listener.onException(new IllegalArgumentException("uri1, ur2, uri3"), null, null, true);
            return;
        }

        // RESULT stores the transformed, center-cropped bitmap on disk rather than the source
        // data.
        BitmapRequestBuilder<Uri, Bitmap> request = requestManager.load(uris.get(0)).asBitmap().diskCacheStrategy(DiskCacheStrategy.RESULT).centerCrop();
        if (count == 1) {
            request.error(placeholder).listener(listener);
        } else {
            // on failure, retry with the remaining uris
            request.listener(new RequestListener<Uri, Bitmap>() {
                @Override
                public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                    loadWithFallback(requestManager, uris.get(1),
                            count > 2 ? uris.get(2) : null, null, view, placeholder, listener);
                    // Returning true marks the failure as handled, so Glide does not show an error
                    // drawable while the next URI loads into the same view.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Returning false lets Glide set the bitmap on the view as usual.
                    return false;
                }
            });
        }

        request.into(view);
    }

    @Override
    public void reset() {
        // Trims Glide's memory caches; the adapter's cursor and selection are left as they are.
        Glide.with(context).onLowMemory();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor, boolean reset) {
        // Failure records belong to the old rows, so they are dropped before the new cursor is
        // used.
        failedUris.clear();
        return super.swapCursor(newCursor, reset);
    }

    /**
     * Sections and an external click listener are not supported; the click listener has to be
     * given to the constructor instead.
     */
    @Override
    public char getSection(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keys are URI strings whose last request failed; values are always null, so the map is used
     * as a set.
     */
    private final HashMap<String, Object> failedUris = new HashMap<>();

    private final RequestListener<Uri, Bitmap> imageLoadListener = new RequestListener<Uri, Bitmap>() {
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
            // model is the URI of the request this listener was attached to, which is the last one
            // in a fallback chain.
            String raw = model.toString();
            failedUris.put(raw, null);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            String raw = model.toString();
            failedUris.remove(raw);
            return false;
        }
    };

    /**
     * Re-binds rows whose source URI is recorded as failed, so their images are requested again.
     * It walks the cursor from the first row and calls notifyItemChanged for each row whose column
     * 0 matches a recorded key, stopping once all keys are found. Example: keys matching rows 3
     * and 7 give notifyItemChanged(3) and notifyItemChanged(7), and the walk ends at row 7. Keys
     * that match no row make the walk run to the end. The shared cursor is moved.
     */
    public void refreshFailedItems() {
        if (failedUris.size() <= 0) return;

        HashSet<String> tmp = new HashSet<>();
        for (String key : failedUris.keySet()) {
            // Every stored value is null, so this copies all keys; working on the copy lets
            // matches be removed without touching failedUris.
            if (failedUris.get(key) == null) tmp.add(key);
        }

        int countOfTmp = tmp.size();
        if (countOfTmp <= 0) return;

        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToFirst()) return;

        String sourceUri;
        int position = 0;
        do {
            sourceUri = cursor.getString(0);
            if (tmp.remove(sourceUri)) {
                notifyItemChanged(position);
                --countOfTmp;
            }
            ++position;
        } while (countOfTmp > 0 && cursor.moveToNext());
    }

    /**
     * The item root is cast to StatedView for the checked state, so the layout's root must be one;
     * clicks go to the listener passed to the adapter.
     */
    public static class RecentHolder extends MultiChoiceController.MultiChoiceViewHolder {

        private final OnItemClickListener listener;
        public ImageView icon;
        public View notifications;

        public RecentHolder(View parent, final OnItemClickListener listener) {
            super(parent, parent, (StatedView) parent);
            this.icon = (ImageView) parent.findViewById(android.R.id.icon);
            this.notifications = parent.findViewById(R.id.email_notifications);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onItemClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves long clicks unconsumed.
            return false;
        }
    }

    /**
     * Uses the attached RecyclerView to update visible holders; it is null while detached.
     */
    public void clearSelection() {
        multiChoiceController.clearSelection(recyclerView);
    }

    public ArrayList<Integer> getCheckedPositions() {
        return multiChoiceController.getSelectedPositions();
    }
}
