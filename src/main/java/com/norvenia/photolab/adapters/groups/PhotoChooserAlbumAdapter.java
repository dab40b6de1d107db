/*
 * Shows cursor rows as list items with a thumbnail, a display name and, for some rows, a subtitle.
 * It starts with no cursor, so it has no items until swapCursor provides one. bindView picks the
 * thumbnail source by row kind, a file path or a MediaStore image id, and loads it with Glide.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.photolab.utils.Utils;

public class PhotoChooserAlbumAdapter extends CursorRecyclerViewAdapter<PhotoChooserAlbumAdapter.AlbumHolder> {

    public static final String TAG = Utils.getClassTag(PhotoChooserAlbumAdapter.class);

    private final Context context;
    private final LayoutInflater inflater;
    private final RequestManager glideManager;
    private final OnItemClickListener listener;

    public PhotoChooserAlbumAdapter(Context context, OnItemClickListener listener) {
        // A null cursor makes the base class report zero items and an invalid data set.
        super(null);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glideManager = Glide.with(context);
        this.listener = listener;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_album_item, parent, false);
        return new AlbumHolder(view, listener);
    }

    @Override
    public void bindView(AlbumHolder holder, int position, Cursor cursor) {

        // Cancels any load still targeting this recycled view, so an older image cannot land on
        // the new row.
        Glide.clear(holder.thumbnail);

        holder.title.setText(AlbumPicker.getDisplayName(context, cursor.getString(1)));


        Uri thumbUri;
        // File items hide the subtitle and use the path in column 0. Other rows show column 2 as
        // the subtitle and append the id in column 3 to the external images URI; for example, id
        // 42 becomes the last segment "42".
        if (AlbumCursorLoader.isFileItem(cursor)) {
            holder.subtitle.setVisibility(View.GONE);
            String path = cursor.getString(0);
            thumbUri = Utils.parseUri(path);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(cursor.getString(2));
            int mediaId = cursor.getInt(3);
            thumbUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
        }

        // An empty URI clears the image instead of starting a load.
        if (Utils.isEmptyUri(thumbUri)) {
            holder.thumbnail.setImageBitmap(null);
        } else {
            // Disk caching is off for these thumbnails. A failed load shows the error drawable,
            // and a successful one fades in.
            glideManager.load(thumbUri)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .crossFade()
                    .into(holder.thumbnail);
        }
    }

    /**
     * Finds its views by the platform ids icon, text1 and text2, and forwards each tap on the row
     * to the listener with this holder.
     */
    public static class AlbumHolder extends RecyclerView.ViewHolder {

        public final ImageView thumbnail;
        public final TextView title;
        public final TextView subtitle;

        public AlbumHolder(View view, OnItemClickListener listener) {
            super(view);

            this.thumbnail = (ImageView) view.findViewById(android.R.id.icon);
            title = (TextView) view.findViewById(android.R.id.text1);
            subtitle = (TextView) view.findViewById(android.R.id.text2);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(AlbumHolder.this);
                }
            });
        }
    }

}
