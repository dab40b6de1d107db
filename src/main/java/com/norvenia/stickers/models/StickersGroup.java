package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.RemoteResources;
import com.norvenia.stickers.utils.UriHelper;

import java.util.ArrayList;

/**
 * A group of stickers of the collection, with its purchase and download state.
 */
public class StickersGroup {
    /** The group id (g_name): the host of its sticker uris. */
    public final String name;
    /** "paid" or "free". */
    public final String type;
    /** A paid group, part of the pro pack. */
    public final boolean isPro;
    public final boolean isNewGroup;
    public final ArrayList<Uri> uris = new ArrayList<>();

    private final Uri iconUri;
    private final String title;
    private final boolean isLoaded;
    private final boolean isPaid;
    private final boolean isPaidUp;
    private final String price;
    private final String apkSuffix;

    /**
     * The first entry of the group list: the stickers used last.
     */
    public static class RecentStub extends StickersGroup {
        public RecentStub() {
            super("recent", null, null, true, false, false, null, false, null);
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.stckr_recent);
        }

        @Override
        public void loadThumb(Context context, ImageView view, boolean selected) {
            view.setImageResource(R.drawable.stckr_ic_recent);
            view.setAlpha(selected ? 1f : 0.6f);
        }
    }

    public StickersGroup(String name, Uri iconUri, String title, boolean isLoaded, boolean isPaid,
                         boolean isPaidUp, String price, boolean isNew, String apkSuffix) {
        this.name = name;
        this.iconUri = iconUri;
        this.title = title;
        this.isLoaded = isLoaded;
        this.isPaid = isPaid;
        this.isPaidUp = isPaidUp;
        this.price = price;
        this.isNewGroup = isNew;
        this.apkSuffix = apkSuffix;
        this.isPro = isPaid;
        this.type = isPaid ? "paid" : "free";
    }

    public String getName() {
        return name;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * Its stickers may be used: a free group, or a paid one that was bought.
     */
    public boolean isFree() {
        return !isPaid || isPaidUp;
    }

    /**
     * Usable and on the device: no lock or download mark is shown.
     */
    public boolean isPurchased() {
        return isFree() && isLoaded;
    }

    public boolean isInstalled(Context context) {
        return isLoaded || RemoteResources.isGroupInstalled(context, name);
    }

    public String getTitle(Context context) {
        return TextUtils.isEmpty(title) ? lookupTitle(context, name) : title;
    }

    public void addSticker(Uri uri) {
        uris.add(uri);
    }

    public void bindBuyButton(TextView button) {
        if (TextUtils.isEmpty(price)) {
            button.setText(R.string.stckr_buy);
        } else {
            button.setText(button.getContext().getString(R.string.stckr_buy_price, price));
        }
    }

    /**
     * Shows the group icon; the selected group is shown fully opaque.
     */
    public void loadThumb(Context context, ImageView view, boolean selected) {
        view.setAlpha(selected ? 1f : 0.6f);
        if (iconUri == null) {
            view.setImageDrawable(null);
        } else {
            Glide.with(context).load(UriHelper.getPreviewUri(context, iconUri)).into(view);
        }
    }

    /**
     * The title of a group id: the string "stckr_group_&lt;id&gt;" if the app has one, otherwise
     * the id.
     */
    public static String lookupTitle(Context context, String name) {
        int resId = context.getResources().getIdentifier("stckr_group_" + name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : name;
    }
}
