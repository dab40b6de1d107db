/*
 * Shows cursor rows as image tiles loaded from MediaStore with Glide, with a micro-thumbnail
 * request as a quick preview. Each row's path from column 1 is added to failedPaths when its load
 * fails and removed when a load succeeds. isItemSelectable refuses any row whose path is recorded
 * there. Taps go to the listener with the tapped holder, and the adapter has no items until a
 * cursor is swapped in.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.HashSet;

public class PhotoChooserFaceAdapter extends CursorRecyclerViewAdapter<PhotoChooserFaceAdapter.ImageHolder> {

    public static final String TAG = Utils.getClassTag(PhotoChooserFaceAdapter.class);

    private final LayoutInflater inflater;
    private final RequestManager glideManager;
    private final OnItemClickListener listener;
    private final GenericRequestBuilder<Uri, ?, ?, Bitmap> requestBuilder;

    /**
     * Filled only by Glide callbacks, so a row counts as selectable until its first load has
     * actually failed.
     */
    private final HashSet<String> failedPaths = new HashSet<>();

    public PhotoChooserFaceAdapter(Context context, OnItemClickListener listener) {
        super(null);
        this.inflater = LayoutInflater.from(context);
        this.glideManager = Glide.with(context);
        this.listener = listener;
        this.requestBuilder = GlideUtils.createMicroThumbnailRequest(context);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    /**
     * Moves the shared cursor to the position, and returns null when the row cannot be reached.
     */
    private String getPathAt(int position) {
        Cursor cursor = getCursor(position);
        return cursor == null ? null : cursor.getString(1);
    }

    /**
     * Built from the path column, not from the MediaStore id that bindView loads.
     */
    public Uri getUriAt(int position) {
        return Utils.parseUri(getPathAt(position));
    }

    @Override
    public boolean isItemSelectable(int position) {
        // The base check runs first, so an out-of-range position never reaches getPathAt. A row
        // whose last load failed is shown but cannot be selected.
        return super.isItemSelectable(position) && !failedPaths.contains(getPathAt(position));
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_face_item, parent, false);
        return new ImageHolder(view, listener);
    }

    @Override
    public void bindView(final ImageHolder holder, int position, Cursor cursor) {

        // Cancels any pending load on the recycled view, so the previous row's image does not
        // appear here.
        Glide.clear(holder.thumbnail);

        Uri imageBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The id in column 0 is appended to the external images URI, so id 7 loads the item whose
        // last segment is "7".
        long imageId = cursor.getLong(0);
        Uri uri = Uri.withAppendedPath(imageBaseUri, Long.toString(imageId));
        final String path = cursor.getString(1);
        cursor.getInt(3);

        // An empty path skips loading, clears the cell and leaves failedPaths untouched.
        if (Utils.isEmptyText(path)) {
            holder.thumbnail.setImageBitmap(null);
        } else {
            // The request shows a grey placeholder, then the micro thumbnail for the same URI,
            // then the full result without animation.
            glideManager
                    .loadFromMediaStore(uri)
                    .asBitmap()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.image_error_placeholder)
                    .dontAnimate()
                    .placeholder(R.color.gray_background)
                    .thumbnail(requestBuilder.load(uri))
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide still apply the error drawable; this
                            // callback only marks the path as failed.
                            failedPaths.add(path);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // A later success clears an earlier failure, so the row becomes
                            // selectable again.
                            failedPaths.remove(path);
                            return false;
                        }
                    })
                    .into(holder.thumbnail);
        }
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final TextView title;

        public ImageHolder(View view, OnItemClickListener listener) {
            super(view);

            this.thumbnail = (ImageView) view.findViewById(android.R.id.icon);
            title = (TextView) view.findViewById(android.R.id.text1);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(ImageHolder.this);
                }
            });
        }
    }

}
