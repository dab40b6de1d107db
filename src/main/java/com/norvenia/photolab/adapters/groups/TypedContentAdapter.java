package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.ads.AdFetcher;
import com.norvenia.photolab.ads.AdHolder;
import com.norvenia.photolab.ads.AdScrollHolder;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ExtendedTemplateModel;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.GlideUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class TypedContentAdapter extends GroupAdapter {

    private static final String TAG = Utils.getClassTag(TypedContentAdapter.class);
    protected final Context context;
    protected final LayoutInflater inflater;
    protected OnItemClickListener itemClickListener;
    private final int imageSize;
    private final int defaultBackgroundColor;
    private SparseIntArray adPositions = new SparseIntArray();
    private Map<String, Integer> adCounts = new HashMap<>();
    private List<TypedContent> items;
    private GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> gifRequestBuilder;
    private AdFetcher adFetcher;
    private int activeAdIndex;
    private AdFetcher.AdListener adListener = new AdFetcher.AdListener() {
        @Override
        public void onAdChanged(String placementId) {
            refreshAdItems();
        }
    };

    public TypedContentAdapter(Context context, int imageSize, AdFetcher adFetcher, int activeAdIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageSize = imageSize;
        this.defaultBackgroundColor = ContextCompat.getColor(context, R.color.effect_name_bg);
        this.adFetcher = adFetcher;
        this.adFetcher.addListener(adListener);
        this.activeAdIndex = activeAdIndex;
    }

    public void setItems(List<TypedContent> items) {
        this.items = items;
        if (!BillingWrapper.isPro(context) && this.items != null) {
            adPositions.clear();
            adCounts.clear();
            for (int i = 0; i < this.items.size(); i++)
                if (this.items.get(i) instanceof AdModel) {
                    String placementId = ((AdModel) this.items.get(i)).placementId;
                    Integer count = adCounts.get(placementId);
                    int newCount = count == null ? 1 : count + 1;
                    adCounts.put(placementId, newCount);
                    // index of this ad among the ads with the same placement
                    adPositions.put(i, newCount - 1);
                }

            AdFetcher.getInstance(context).addAdLimits(adCounts);
        }
        notifyGroupChanged();
    }

    protected GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> getGifRequestBuilder() {
        if (gifRequestBuilder == null)
            gifRequestBuilder = GlideUtils.getGifRequestBuilder(context);
        return gifRequestBuilder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public TypedContent getContent(int position) {
        return position < 0 || position >= getItemCount() ? null : items.get(position);
    }

    @Override
    public long getItemId(int i) {
        TypedContent content = getContent(i);
        return content != null ? content.id : super.getItemId(i);
    }

    @Override
    public boolean isItemSelectable(int i) {
        return true;
    }

    public void fetchAds() {
        AdFetcher.getInstance(context).setSessionId(activeAdIndex);
    }

    public void refreshAdItems() {
        if (items == null) return;
        try {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof AdModel && !isItemHidden(i))
                    notifyItemChanged(i);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    @Override
    public void detach(GroupRecyclerViewAdapter groupRecyclerViewAdapter) {
        super.detach(groupRecyclerViewAdapter);
        if (adFetcher != null)
            adFetcher.removeListener(adListener);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private boolean isExtendedTemplateFirst() {
        boolean isFirst = true;
        for (int i = 0; i < getItemCount(); i++) {
            if (getContent(i) instanceof CategoryModel) return false;
            if (getContent(i) instanceof ExtendedTemplateModel) return true;
        }
        return isFirst;
    }

    @Override
    public char getSection(int i) {
        TypedContent content = getContent(i);
        return content instanceof AdScrollModel ? '\u0003' :
                content instanceof AdModel ? '\u0002' :
                        content instanceof LinkModel ? '\u0004' :
                                content instanceof DocModel ? '\u0005' :
                                        content instanceof CategoryModel ? '\u0001' : '\0';
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder vh = (ItemHolder) holder;
        bindItemHolder(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        boolean extendedFirst;
        return (char) viewType == 3 ?
                new AdScrollItemHolder(inflater, parent, isExtendedTemplateFirst()) :
                (char) viewType == 2 ?
                        new AdItemHolder(inflater, parent, extendedFirst = isExtendedTemplateFirst(), getAdLayoutRes(extendedFirst)) :
                        (char) viewType == 4 ?
                                new LinkItemHolder(inflater, parent, isExtendedTemplateFirst()) :
                                (char) viewType == 1 ?
                                        new CategoryItemHolder(inflater, parent) :
                                        new FxItemHolder(inflater, parent);
    }

    protected int getAdLayoutRes(boolean isExtendedTemplateFirst) {
        return isExtendedTemplateFirst ? R.layout.ad_effects_item : R.layout.ad_port_item;
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        TypedContent content = getContent(position);
        if (content instanceof ExtendedTemplateModel && holder instanceof FxItemHolder)
            holder.bind(content, position);
        if (content instanceof CategoryModel && holder instanceof CategoryItemHolder)
            holder.bind(content, position);
        if (content instanceof AdScrollModel && holder instanceof AdScrollItemHolder)
            holder.bind(content, position);
        if (content instanceof AdModel && holder instanceof AdItemHolder)
            holder.bind(content, position);
        if (content instanceof LinkModel && holder instanceof LinkItemHolder)
            holder.bind(content, position);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener l) {
        this.itemClickListener = l;
    }

    public abstract class ItemHolder extends MultiChoiceController.MultiChoiceViewHolder {
        public ItemHolder(View itemView) {
            super(itemView, itemView, (itemView instanceof StatedView) ? (StatedView) itemView : null);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        public abstract void bind(TypedContent content, int position);
    }

    public class AdItemHolder extends ItemHolder {

        private final LayoutInflater inflater;
        public final View progressView;
        public final View placeholderView;
        public final ViewGroup adContainer;
        public final boolean isEffectLayout;
        private final AdHolder.Callback adCallback = new AdHolder.Callback() {
            @Override
            public void onAdReleased(int sessionId) {

                if (sessionId == activeAdIndex)
                    showPlaceholder();
                else
                    showProgress();
            }
        };

        public AdItemHolder(LayoutInflater inflater, ViewGroup parent, boolean isExtendedTemplateFirst, int layoutRes) {
            super(inflater.inflate(layoutRes, parent, false));
            this.inflater = inflater;
            this.isEffectLayout = isExtendedTemplateFirst;
            View root = itemView;

            this.progressView = root.findViewById(android.R.id.progress);
            this.placeholderView = root.findViewById(android.R.id.primary);
            if (isExtendedTemplateFirst)
                ((ImageView) placeholderView).setImageResource(AdHolder.nextEffectBanner());
            else {
                ImageView stubImageView = (ImageView) root.findViewById(R.id.ad_stub);
                stubImageView.setImageResource(AdHolder.nextCategoryBanner());
            }
            this.adContainer = (ViewGroup) root.findViewById(android.R.id.content);
        }

        private void showAd(boolean animate) {
            if (animate) {
                adContainer.setAlpha(0f);
                adContainer.animate().alpha(1f).setDuration(150).start();
            }
            adContainer.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        private void showPlaceholder() {
            placeholderView.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        private void showProgress() {
            placeholderView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(TypedContent content, int position) {
            final AdModel model = (AdModel) content;
            boolean bound = false;

            if ("facebook".equals(model.provider) && !TextUtils.isEmpty(model.placementId)) {
                final String pid = model.placementId;
                AdHolder adHolder;
                adHolder = adFetcher.getAd(pid, adContainer, activeAdIndex, adPositions.get(position));
                if (adHolder != null) {
                    try {
                        showAd(adHolder.bind(inflater, adContainer, isEffectLayout, activeAdIndex, adCallback));
                        bound = true;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (adFetcher.hasRecentFailure(pid)) {
                    showPlaceholder();
                    bound = true;
                } else {
                    showProgress();
                    bound = true;
                }
            }
            if (!bound)
                showPlaceholder();
        }

        @Override
        public void onClick(View v) {
            if (placeholderView.getVisibility() == View.VISIBLE && itemClickListener != null)
                itemClickListener.onItemClick(this);
        }
    }

    public class LinkItemHolder extends ItemHolder {
        public final TextView titleView;
        public final ImageView imageView;

        public LinkItemHolder(LayoutInflater inflater, ViewGroup parent, boolean isExtendedTemplateFirst) {
            super(inflater.inflate(isExtendedTemplateFirst ? R.layout.link_item_square : R.layout.link_item_port, parent, false));
            View root = itemView;

            this.titleView = (TextView) root.findViewById(android.R.id.title);
            titleView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
            this.imageView = (ImageView) root.findViewById(android.R.id.primary);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(this);
        }

        @Override
        public void bind(TypedContent content, int position) {
            final LinkModel model = (LinkModel) content;

            titleView.setText(LocalizedString.getLocalized(context, model.title));

            final Uri thumbUri = Utils.parseUri(model.previewUrl);
            final boolean isGif = (model.previewUrl != null && model.previewUrl.endsWith(".gif"));

            // reset glide view/request on reuse
            Glide.clear(imageView);
            if (!isGif) {
                Glide.with(context)
                        .load(thumbUri)
                        .asBitmap()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(imageSize, imageSize)
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .into(imageView);
            } else {
                getGifRequestBuilder()
                        .load(thumbUri)
                        .into(imageView);
            }
        }
    }

    public class CategoryItemHolder extends ItemHolder {
        public final TextView titleView;
        public final ImageView iconView;
        public final TextView countView;
        public final ImageView proBadgeView;

        public CategoryItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.templ_group_item, parent, false));
            View root = itemView;

            this.titleView = (TextView) root.findViewById(android.R.id.title);
            titleView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
            this.iconView = (ImageView) root.findViewById(android.R.id.primary);
            this.countView = (TextView) root.findViewById(android.R.id.text1);
            countView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
            this.proBadgeView = (ImageView) root.findViewById(android.R.id.icon1);
            if (BillingWrapper.isPro(context)) {
                proBadgeView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(this);
        }

        @Override
        public void bind(TypedContent content, int position) {
            final CategoryModel model = (CategoryModel) content;

            titleView.setText(LocalizedString.getLocalized(context, model.title));

            if (!BillingWrapper.isPro(context)) {
                proBadgeView.setVisibility(!Utils.isContextAvailable(context) || !"pro".equals(model.type) ? View.GONE : View.VISIBLE);
            }

            final int count = model.newsCount;
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            countView.setText("+" + String.valueOf(count));

            final Uri thumbUri = Utils.parseUri(model.previewUrl);
            final boolean isGif = (model.previewUrl != null && model.previewUrl.endsWith(".gif"));

            // reset glide view/request on reuse
            Glide.clear(iconView);

            if (!isGif) {
                Glide.with(context)
                        .load(thumbUri)
                        .asBitmap()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .override(imageSize, imageSize)
                        .centerCrop()
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .into(iconView);
            } else {
                getGifRequestBuilder()
                        .load(thumbUri)
                        .into(iconView);
            }
        }
    }

    public class FxItemHolder extends ItemHolder {
        public final TextView titleView;
        public final ImageView imageView;
        public final ImageView faceDetectionIconView;
        public final ImageView animatedIconView;
        public final ImageView badgeView;
        public final ImageView favoriteIconView;
        private final View titlePlate;

        public FxItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.templ_item, parent, false));
            View root = itemView;

            this.titleView = (TextView) root.findViewById(android.R.id.title);
            titleView.setTypeface(AssetTypefaceManager.getRobotoRegular(context));
            this.titlePlate = root.findViewById(R.id.title_plate);
            this.imageView = (ImageView) root.findViewById(android.R.id.primary);
            this.faceDetectionIconView = (ImageView) root.findViewById(android.R.id.icon1);
            this.animatedIconView = (ImageView) root.findViewById(R.id.icon_animated);
            this.badgeView = (ImageView) root.findViewById(android.R.id.icon);
            this.favoriteIconView = (ImageView) root.findViewById(android.R.id.icon2);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(this);
        }

        @Override
        public void bind(TypedContent content, int position) {
            // reset glide view/request on reuse
            Glide.clear(imageView);

            final ExtendedTemplateModel model = (ExtendedTemplateModel) content;

            final long templateId = model.id;
            final String title = LocalizedString.getLocalized(context, model.title);

            titleView.setText(title);

            faceDetectionIconView.setVisibility(model.faceDetection ? View.VISIBLE : View.GONE);
            animatedIconView.setVisibility(model.isAnimated ? View.VISIBLE : View.GONE);
            favoriteIconView.setVisibility(Utils.alwaysFalse() && model.isFavorite ? View.VISIBLE : View.GONE);

            if (!Utils.isNotUnlocked(context)) {
                badgeView.setVisibility(model.isNew ? View.VISIBLE : View.GONE);
            } else {
                final boolean featured = model.isNew;
                final boolean showBadge = featured || model.isLocked;
                badgeView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
                if (showBadge) {
                    int resId = featured ? R.drawable.badge_new :
                            ContentListFragment.isSpecialTemplate(model) ? R.drawable.badge_promo : R.drawable.badge_pro;
                    badgeView.setImageResource(resId);
                }
            }

            final Uri thumbUri = Utils.parseUri(model.thumbnailUrl);
            final boolean isGif = (model.thumbnailUrl != null && model.thumbnailUrl.endsWith(".gif"));

            if (!isGif) {
                Glide.with(context)
                        .load(thumbUri)
                        .asBitmap()
                        .diskCacheStrategy(Utils.getDiskCacheStrategy())
                        .centerCrop()
                        .override(imageSize, imageSize)
                        .into(imageView);
            } else {
                getGifRequestBuilder()
                        .load(thumbUri)
                        .into(new ImageViewTarget<GifDrawable>(imageView) {
                            @Override
                            protected void setResource(GifDrawable resource) {
                                view.setImageDrawable(resource);
                                com.norvenia.photolab.utils.GlideUtils.startGifAnimation(view);
                            }
                        });
            }

            int color;

            if (templateId == 1329) {
                color = Color.rgb(10, 68, 118);
            } else if (templateId == 1328) {
                color = Color.BLACK;
            } else {
                color = defaultBackgroundColor;
            }

            Drawable titleBg = titlePlate.getBackground();
            if (!(titleBg instanceof ColorDrawable) || ((ColorDrawable) titleBg).getColor() != color) {
                titlePlate.setBackgroundColor(color);
            }
        }
    }

    public class AdScrollItemHolder extends ItemHolder {

        public final View progressView;
        public final View placeholderView;
        public final ViewGroup adContainer;
        public final boolean isEffectLayout;
        private final LayoutInflater inflater;
        private final AdHolder.Callback adCallback = new AdHolder.Callback() {
            @Override
            public void onAdReleased(int sessionId) {

                if (sessionId == activeAdIndex)
                    showPlaceholder();
                else
                    showProgress();
            }
        };

        public AdScrollItemHolder(LayoutInflater inflater, ViewGroup parent, boolean isExtendedTemplateFirst) {
            super(inflater.inflate(R.layout.ad_scroll_item, parent, false));
            this.inflater = inflater;
            this.isEffectLayout = isExtendedTemplateFirst;
            View root = itemView;

            this.progressView = root.findViewById(android.R.id.progress);
            this.placeholderView = root.findViewById(android.R.id.primary);

            this.adContainer = (ViewGroup) root.findViewById(android.R.id.content);

            ImageView appIconImageView = (ImageView) placeholderView.findViewById(android.R.id.icon);
            appIconImageView.setImageResource(AdScrollHolder.nextDrawableRes());
            placeholderView.findViewById(android.R.id.button1).setOnClickListener(this);

            Resources resources = context.getResources();
            int sideMargin = resources.getDimensionPixelSize(isExtendedTemplateFirst ? R.dimen.effect_grid_edge : R.dimen.group_grid_edge);

            FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lpm.rightMargin = lpm.leftMargin = sideMargin;
            progressView.setLayoutParams(lpm);
            placeholderView.setLayoutParams(lpm);
        }

        private void showAd(boolean animate) {
            if (animate) {
                adContainer.setAlpha(0f);
                adContainer.animate().alpha(1f).setDuration(150).start();
            }
            adContainer.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        private void showPlaceholder() {
            placeholderView.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        private void showProgress() {
            placeholderView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(TypedContent content, int position) {

            AdScrollModel model = (AdScrollModel) content;
            boolean bound = false;

            if ("facebook".equals(model.provider) && !TextUtils.isEmpty(model.placementId)) {

                final String pid = model.placementId;
                AdScrollHolder adHolder;
                adHolder = adFetcher.getScrollAd(pid, adContainer, activeAdIndex, adPositions.get(position));
                if (adHolder != null) {
                    try {
                        showAd(adHolder.attachToGroup(inflater, adContainer, isEffectLayout, activeAdIndex, adCallback));
                        bound = true;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else if (adFetcher.hasRecentFailure(pid)) {
                    showPlaceholder();
                    bound = true;
                } else {
                    showProgress();
                    bound = true;
                }
            }
            if (!bound)
                showPlaceholder();
        }

        @Override
        public void onClick(View v) {
            if (placeholderView.getVisibility() == View.VISIBLE && itemClickListener != null)
                itemClickListener.onItemClick(this);
        }
    }
}
