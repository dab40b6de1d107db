/*
 * Supplies a RecyclerView with TypedContent items, building doc cards here and passing every other
 * section type to TypedContentAdapter. The section number is used as the view type. Section 5 gets
 * a DocItemHolder, which sizes its frame from the doc's result aspect and loads the result image
 * with Glide, as a bitmap or, for a ".gif" URL, as an animated GifDrawable. The holder shows a
 * progress bar and an animated placeholder until the load ends. On success it marks itself loaded
 * and notifies the optional OnImageLoadedCallback. Ad cells use a square or portrait layout
 * depending on the followed flag.
 */
package com.norvenia.neuro.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.NeuroAPI;
import android.support.v4.widget.ContentLoadingProgressBar;
import com.norvenia.neuro.fragment.FeedFragment;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdFetcher;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import pl.droidsonroids.gif.GifDrawable;

public class DocRecyclerViewAdapter extends TypedContentAdapter {
    protected final FeedFragment.FeedType feedType;
    /**
     * itemWidth is the width used for image size requests, and minAspect is the lowest ratio the
     * image frame may take.
     */
    protected final int itemWidth;
    protected final float minAspect;
    protected OnImageLoadedCallback imageLoadedCallback;

    public DocRecyclerViewAdapter(Context context, AdFetcher adFetcher, int adSessionId, FeedFragment.FeedType feedType, int itemWidth, float minAspect) {
        super(context, itemWidth, adFetcher, adSessionId);
        this.feedType = feedType;
        this.itemWidth = itemWidth;
        this.minAspect = minAspect;
        // Stable ids let RecyclerView match items to existing holders by id across data changes.
        setHasStableIds(true);
    }

    public void setOnImageLoadedCallback(OnImageLoadedCallback imageLoadedCallback) {
        this.imageLoadedCallback = imageLoadedCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // The section becomes the view type, so createItemHolder receives the same number.
        return super.getSection(position);
    }

    @Override
    public ItemHolder createItemHolder(ViewGroup parent, int section) {
        // The char cast narrows the int, so section 5 matches case 5.
        switch ((char) section) {
            // view type 5 is a doc item
            case 5:
                return new DocItemHolder(inflater, parent);

            default:
                return super.createItemHolder(parent, section);
        }
    }

    @Override
    public void bindItemHolder(ItemHolder holder, int position) {
        TypedContent content = getContent(position);
        // Both checks must pass. A doc bound to a non-doc holder, or the reverse, falls back to
        // the superclass binding.
        if (content instanceof DocModel && holder instanceof DocItemHolder) {
            holder.bind(content, position);
        } else {
            super.bindItemHolder(holder, position);
        }
    }

    @Override
    protected int getAdLayoutRes(boolean followed) {
        // followed true picks the square ad layout; otherwise the portrait one is used.
        return followed ? R.layout.ad_square_item : R.layout.ad_port_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every holder coming from createItemHolder, which returns an
        // ItemHolder.
        bindItemHolder((ItemHolder) holder, position);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class DocItemHolder extends ItemHolder {
        /**
         * Eases the fade-in in showImage.
         */
        private final Interpolator interpolator = new LinearOutSlowInInterpolator();
        public final ProportionalFrameLayout imageContainer;
        public final ImageView collageImage;
        public final ContentLoadingProgressBar progressBar;
        public final ImageView faceIcon;
        public final ImageView animatedIcon;
        public final ImageView proIcon;
        private Uri resultUri;
        private int targetWidth;
        private int targetHeight;
        /**
         * The holder resets this at the start of each load and sets it only on success, so a
         * failed or pending load reads false.
         */
        private boolean loaded;
        private AnimationDrawable placeholder;

        public DocItemHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            super(inflater.inflate(R.layout.item_doc, viewGroup, false));
            View itemView = this.itemView;
            // Each holder has its own placeholder animation, which loadImage starts for every
            // request.
            placeholder = (AnimationDrawable) context.getResources().getDrawable(R.drawable.rect_anim_placeholder);
            imageContainer = (ProportionalFrameLayout) itemView.findViewById(R.id.image_container);
            collageImage = (ImageView) itemView.findViewById(R.id.image_collage);
            progressBar = (ContentLoadingProgressBar) itemView.findViewById(android.R.id.progress);
            faceIcon = (ImageView) itemView.findViewById(android.R.id.icon1);
            animatedIcon = (ImageView) itemView.findViewById(R.id.icon_animated);
            proIcon = (ImageView) itemView.findViewById(android.R.id.icon);
        }

        @Override
        public void bind(TypedContent content, int pos) {
            DocModel model = (DocModel) content;
            NeuroAPI.Doc doc = model.doc;
            // A doc marked deleted is shown at 10% opacity.
            imageContainer.setAlpha(doc.markDeleted ? 0.1f : 1.0f);
            bindDoc(doc);
            animatedIcon.setVisibility(doc.animated ? View.VISIBLE : View.GONE);
            faceIcon.setVisibility(doc.faceDetection ? View.VISIBLE : View.GONE);
            // The pro badge appears only when the doc is pro and Utils.isNotUnlocked is true.
            proIcon.setVisibility(doc.isPro && Utils.isNotUnlocked(context) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped when no listener is set.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this);
            }
        }

        public boolean isLoaded() {
            return loaded;
        }

        private void bindDoc(NeuroAPI.Doc doc) {
            float aspect = doc.getResultAspect();
            // The frame ratio is clamped to at least minAspect, but targetHeight below uses the
            // raw aspect. With minAspect 0.75 and aspect 0.5, the frame gets 0.75 while a 300-wide
            // item is requested 600 high. An aspect of 0 makes the division Infinity, which the
            // int cast turns into Integer.MAX_VALUE.
            imageContainer.setRatio(Math.max(minAspect, aspect));

            targetWidth = itemWidth;
            // The size request keeps the image's aspect. Example: itemWidth 300 and aspect 1.5
            // give 300 x 200.
            targetHeight = (int) (itemWidth / aspect);

            // A null or empty URL becomes Uri.EMPTY, so loadImage can call toString on it without
            // a null check.
            resultUri = (doc.resultUrl != null && !TextUtils.isEmpty(doc.resultUrl)) ? Uri.parse(doc.resultUrl) : Uri.EMPTY;

            collageImage.setAlpha(1f);

            loadImage();
        }

        private void loadImage() {
            final ImageView imageView = collageImage;
            final Uri uri = resultUri;

            // The GIF path is chosen only from the URL suffix, and endsWith is case-sensitive, so
            // ".GIF" goes the bitmap way.
            final boolean isGif = uri.toString().endsWith(".gif");

            // loaded is cleared and the spinner shown before the request starts, so a recycled
            // holder does not report the previous item's image as loaded.
            loaded = false;
            progressBar.show();

            final AnimationDrawable placeholder = this.placeholder;
            if (!isGif) {
                // The bitmap is requested at targetWidth x targetHeight. Both listener methods
                // return false, so Glide still sets the bitmap or error state on the view itself.
                Glide.with(context).load(uri)
                        .asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().override(targetWidth, targetHeight)
                        .listener(new RequestListener<Uri, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource) {
                                // On failure the spinner is hidden, loaded stays false and the
                                // callback is not called.
                                progressBar.hide();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                showImage();
                                return false;
                            }
                        }).placeholder(placeholder).into(imageView);
            } else {
                // A custom ImageViewTarget lets the holder set the GifDrawable and start its
                // animation itself.
                getGifRequestBuilder()
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(placeholder)
                        .into(new ImageViewTarget<GifDrawable>(imageView) {
                            @Override
                            protected void setResource(GifDrawable resource) {
                                // showImage runs before the drawable is set, so loaded is true and
                                // the callback has fired by the time the GIF appears.
                                showImage();
                                collageImage.setImageDrawable(resource);
                                GlideUtils.startGifAnimation(collageImage);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // The base failure handling runs first, and then the spinner is
                                // hidden.
                                super.onLoadFailed(e, errorDrawable);
                                progressBar.hide();
                            }
                        });
            }

            // The placeholder animation starts after either request is issued, so both branches
            // animate it.
            placeholder.start();
        }

        private void showImage() {
            // Animates the image to full opacity over 400 ms.
            collageImage.animate().alpha(1f).setDuration(400).setInterpolator(interpolator).start();

            loaded = true;
            progressBar.hide();
            if (imageLoadedCallback != null) {
                // The callback receives this holder, so the receiver can check isLoaded or find
                // its position.
                imageLoadedCallback.onImageLoaded(DocItemHolder.this);
            }
        }
    }

    /**
     * Lets the owner learn when a doc card finishes loading its image.
     */
    public interface OnImageLoadedCallback {
        void onImageLoaded(RecyclerView.ViewHolder holder);
    }
}
