/*
 * Presents exactly one "none" tile that previews the user's own image in place of a template,
 * reusing the parent's tile layout and holder. The label is set once, when the holder is created,
 * because this class's binding only loads the image. The template list is not used: setTemplates
 * throws and getTemplate returns null, so the inherited getItemId gives -1 for the single item.
 * Load failures are passed to the OnException callback supplied at construction.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class PostprocessingNoEffectGroup extends PostprocessingEffectGroup
{
    private static final String logTag = Utils.getClassTag(PostprocessingNoEffectGroup.class);
    private final Uri imageUri;
    private final String signature;
    private final OnException exceptionListener;
    private final String noneLabel;

    public PostprocessingNoEffectGroup(Context context, Uri imageUri, String signature,
                                       OnItemClickListener itemClickListener, OnException exceptionListener) {
        super(context, itemClickListener);
        noneLabel = context.getResources().getString(R.string.badge_none);
        this.imageUri = imageUri;
        this.signature = signature;
        this.exceptionListener = exceptionListener;
        setHasStableIds(true);
    }

    @Override
    @Deprecated
    public void setTemplates(List<TemplateModel> items) {
        // The single tile does not come from templates, so replacing them is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTag() {
        return logTag;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Position 0 is the only item.
        return position == 0;
    }

    @Override
    @Deprecated
    public TemplateModel getTemplate(int position) {
        // Always null, so the inherited getItemId returns -1 for position 0.
        return null;
    }

    @Override
    public PostprocessingEffectGroup.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        ItemHolder holder = super.createItemHolder(parent, viewType);
        // Text, background and visibility are set here once; the overridden bind never resets them
        // and skips the parent's lock-label toggling.
        holder.titleView.setText(noneLabel);
        holder.titleView.setBackgroundResource(R.drawable.neuro_item_title_plate_bg);
        holder.titleView.setVisibility(View.VISIBLE);
        return holder;
    }

    @Override
    public void bindItemHolder(ItemHolder holder, int position) {
        if (isItemSelectable(position)) {
            Glide.clear(holder.icon);
            // The signature string is part of the cache key, so a new signature reloads the image
            // instead of reusing a cached bitmap. Disk caching is off, and RGB_565 keeps the
            // preview small.
            requestManager.load(imageUri)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .override(imageSize, imageSize)
                    .signature(new StringSignature(signature))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<Uri, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                            // Reports the failure to the caller; returning false still lets Glide
                            // handle the error on the target.
                            exceptionListener.onFailure(e);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.icon);
        }
    }

    public interface OnException {
        void onFailure(Exception exception);
    }
}
