/*
 * Lists device images from a cursor whose column 0 holds the media id and column 1 the file path,
 * and loads each one into a grid cell through Glide. Binding builds a media-store content URI from
 * the id for the full image and a micro-thumbnail request for the preview. The path is used for
 * file URIs and as the key in the set of failed loads. A failed load marks the path so
 * isItemSelectable rejects that item until a later load of the same path succeeds. Clicks are
 * forwarded to the listener passed in, together with the holder.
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

import java.io.File;
import java.util.HashSet;

public class PhotoChooserImageAdapter extends CursorRecyclerViewAdapter {
    public static final String logTag = Utils.getClassTag(PhotoChooserImageAdapter.class);
    /**
     * Built once in the constructor and reused as the thumbnail of every full-size load; each bind
     * calls load on it with that row's URI.
     */
    private final GenericRequestBuilder<Uri, ?, ?, Bitmap> thumbnailRequest;
    // Paths whose images failed to load; such items are not selectable
    private final HashSet<String> failedUris = new HashSet<String>();
    private final RequestManager requestManager;
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;

    public PhotoChooserImageAdapter(Context context, OnItemClickListener itemClickListener) {
        super(null);
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        this.itemClickListener = itemClickListener;
        thumbnailRequest = GlideUtils.createMicroThumbnailRequest(context);
    }

    @Override
    public String getTag() {
        return logTag;
    }

    @Override
    public char getSection(int position) {
        // Every row reports section 0, so all images fall in a single section.
        return 0;
    }

    private String getPath(int location) {
        // Reads column 1 of the cursor the base class returns for this location; a null cursor
        // yields a null path.
        final Cursor cursor = super.getCursor(location);
        return cursor == null ? null : cursor.getString(1);
    }

    public Uri getItemUri(int location) {
        final String path = getPath(location);
        return Utils.isEmptyText(path) ? null : Uri.fromFile(new File(path));
    }

    @Override
    public boolean isItemSelectable(int location) {
        // Both the base rule and this adapter's failure record must allow the item, so a path that
        // failed to load stays unselectable until it loads successfully.
        return super.isItemSelectable(location) && !failedUris.contains(getPath(location));
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;

        public ImageHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder itself is passed so the listener can read its adapter position.
                    listener.onItemClick(ImageHolder.this);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    public ImageHolder createImageHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; parent still
        // supplies the layout params.
        View view = inflater.inflate(R.layout.photo_chooser_image_item, parent, false);
        return new ImageHolder(view, itemClickListener);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position, final Cursor cursor) {
        bindImageHolder((ImageHolder) holder, position, cursor);
    }

    public void bindImageHolder(final ImageHolder holder, int position, final Cursor cursor) {
        // Cancels any load still pending on the recycled view, so an earlier row's image cannot
        // land in this cell.
        Glide.clear(holder.imageView);

        final Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.toString(cursor.getLong(0)));

        final String path = cursor.getString(1);
        // Rows without a path get no request and a cleared image.
        if (Utils.isEmptyText(path)) {
            holder.imageView.setImageBitmap(null);
        } else {
            // Disk caching is off, the gray placeholder shows until the micro thumbnail or the
            // full bitmap arrives, and the error drawable replaces it on failure.
            requestManager
                    .loadFromMediaStore(uri)
                    .asBitmap()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.image_error_placeholder)
                    .dontAnimate()
                    .placeholder(R.color.gray_background)
                    .thumbnail(thumbnailRequest.load(uri))
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            // Uses the path captured at bind time; returning false leaves the
                            // error drawable to Glide's normal handling.
                            failedUris.add(path);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // A success clears an earlier failure for the same path, which makes
                            // the item selectable again.
                            failedUris.remove(path);
                            return false;
                        }
                    })
                    .into(holder.imageView);
        }
    }
}
