/*
 * Shows a list of postprocessing templates as checkable tiles, each with a thumbnail, optional
 * face-detection and animation badges, and a lock label for users without access. Static
 * thumbnails load as center-cropped square bitmaps. URLs ending in .gif load through a lazily
 * built GIF request that starts animating once its drawable is set. The inner ItemHolder reads the
 * adapter's showProgress flag, context and resultIds whenever its checked state changes, so a
 * checked tile can show a spinner and an unchecked tile whose id is in resultIds shows a marker.
 * Until setTemplates supplies a list, the group has no items.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.GlideUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;

public class PostprocessingEffectGroup extends GroupAdapter
{
    private static final String logTag = Utils.getClassTag(PostprocessingEffectGroup.class);

    protected final LayoutInflater inflater;
    protected final RequestManager requestManager;

    protected final Context context;
    /**
     * Held by reference, not copied; the two-argument constructor passes an immutable empty set,
     * so no tile shows the marker.
     */
    private final Set<String> resultIds;
    private List<TemplateModel> templates;

    protected final int imageSize;

    private OnItemClickListener itemClickListener;
    private GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> gifRequest;
    /**
     * Read only inside setChecked, so a change affects tiles the next time their checked state is
     * set.
     */
    private boolean showProgress;

    public PostprocessingEffectGroup(Context context, OnItemClickListener itemClickListener) {
        this(context, Collections.<String>emptySet(), itemClickListener);
    }

    public PostprocessingEffectGroup(Context context, Set<String> resultIds, OnItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        // Side length in pixels that static thumbnails are resized to.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.resultIds = resultIds;
        this.itemClickListener = itemClickListener;
        setSelectionActive(true);
        // Ids come from getItemId, which hashes the template's legacyId.
        setHasStableIds(true);
    }

    public void setTemplates(List<TemplateModel> items) {
        this.templates = items;
        // Falls back to a full data-set refresh when the group-level notification reports that it
        // did not run.
        if(!super.notifyGroupChanged()) {
            notifyDataSetChanged();
        }
    }

    private GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> getGifRequest() {
        // Built for the first GIF thumbnail and reused for every later one.
        if (gifRequest == null) {
            gifRequest = GlideUtils.getGifRequestBuilder(context);
        }
        return gifRequest;
    }

    @Override
    public String getTag() {
        return logTag;
    }

    /**
     * Non-static so it can read showProgress, context and resultIds of the owning adapter.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        private final StatedView statedView;
        public final ImageView icon;
        public final StatedTextView titleView;
        public final ImageView faceBadge;
        public final ImageView animatedBadge;
        public String templateId;
        private final ProgressBar progressBar;
        public final View selectionIcon;

        public ItemHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            final Context context = itemView.getContext();
            statedView = (StatedView) itemView;
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            titleView = (StatedTextView) itemView.findViewById(android.R.id.text1);
            titleView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
            faceBadge = (ImageView) itemView.findViewById(R.id.badge_face_detection);
            animatedBadge = (ImageView) itemView.findViewById(R.id.badge_animated);
            progressBar = (ProgressBar) itemView.findViewById(android.R.id.progress);
            // Tints the spinner with the processing colour; SRC_IN keeps the drawable's shape and
            // replaces only its colour.
            Drawable drawable = progressBar.getIndeterminateDrawable();
            if(drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_progress), PorterDuff.Mode.SRC_IN);
            }
            selectionIcon = itemView.findViewById(android.R.id.icon2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(ItemHolder.this);
                }
            });
        }

        @Override
        public void setChecked(boolean checked) {
            statedView.setChecked(checked);
            titleView.setChecked(checked);

            // The spinner shows only on a checked tile while progress is on and the context is
            // still usable. For example, checked with showProgress false gives GONE. Visibility is
            // written only when it actually changes.
            int newPvState = checked && showProgress && Utils.isContextAvailable(context) ? View.VISIBLE : View.GONE;
            if (newPvState != progressBar.getVisibility()) {
                progressBar.setVisibility(newPvState);
            }

            // Marker is shown only on unchecked items whose id is in the set
            selectionIcon.setVisibility(!checked && resultIds.contains(templateId) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty template list counts as zero items.
        return Utils.isEmptyCollection(templates) ? 0 : templates.size();
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Valid positions run from 0 to count minus one; getTemplate and binding rely on this
        // check to stay inside the list.
        return position >= 0 && position < getItemCount();
    }

    @Override
    public char getSection(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        TemplateModel template = getTemplate(position);
        // Templates with equal legacyId get equal ids. Out-of-range positions get -1.
        return template == null ? -1 : (long) template.legacyId.hashCode();
    }

    public TemplateModel getTemplate(int position) {
        // Returns null for any position outside the list, including when no list has been set.
        return isItemSelectable(position) && templates != null ? templates.get(position) : null;
    }

    public int indexOf(TemplateModel template) {
        // Linear scan using template.equals that returns the first matching index, or -1 when
        // nothing matches or no list is set; template must not be null.
        int index = 0;
        if(templates != null) {
            for (TypedContent tpl : templates) {
                if (template.equals(tpl)) {
                    return index;
                }
                ++index;
            }
            index = -1;
        } else {
            index = -1;
        }
        return index;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.postprocessing_effect_item, parent, false);
        return new ItemHolder(view, itemClickListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        // Positions outside the list are left unbound.
        if (isItemSelectable(position)) {
            final TemplateModel template = templates.get(position);
            // Kept for the resultIds lookup in setChecked.
            holder.templateId = template.legacyId;

            // The lock label is toggled only for non-pro users; for them it shows when content is
            // not unlocked and the template is locked.
            if (!BillingWrapper.isPro(context)) {
                holder.titleView.setVisibility(Utils.isNotUnlocked(context) && template.isLocked ? View.VISIBLE : View.GONE);
            }
            holder.faceBadge.setVisibility(template.faceDetection ? View.VISIBLE : View.GONE);
            holder.animatedBadge.setVisibility(template.isAnimated ? View.VISIBLE : View.GONE);

            // Only a URL ending in .gif takes the GIF path; a null URL goes to the bitmap path.
            boolean gifThumb = template.thumbnailUrl != null && template.thumbnailUrl.endsWith(".gif");

            // Cancels the recycled view's earlier request so a previous template's thumbnail
            // cannot replace this one.
            Glide.clear(holder.icon);

            Uri uri = Utils.parseUri(template.thumbnailUrl);

            if (!gifThumb) {
                // Low-end devices decode as RGB_565, which uses two bytes per pixel instead of
                // four and so halves thumbnail memory; the bitmap is center-cropped to an
                // imageSize square.
                requestManager.load(uri)
                        .asBitmap()
                        .format(Utils.isLowEndDevice(context)
                                ? DecodeFormat.PREFER_RGB_565
                                : DecodeFormat.PREFER_ARGB_8888)
                        .centerCrop()
                        .override(imageSize, imageSize)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .into(holder.icon);
            } else {
                getGifRequest()
                        .load(uri)
                        .into(new ImageViewTarget<GifDrawable>(holder.icon) {
                            @Override
                            protected void setResource(GifDrawable resource) {
                                view.setImageDrawable(resource);
                                com.norvenia.photolab.utils.GlideUtils.startGifAnimation(view);
                            }
                        });
            }
        }
    }

    public boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean show) {
        this.showProgress = show;
    }
}
