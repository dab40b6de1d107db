/*
 * Lists category rows for a side menu from one static CategoryModel array that every instance
 * shares. setCategories stores the array, raises a change notification and then runs an optional
 * callback. The lookup methods and getItemCount read the same array and treat null as no
 * categories. onCreateViewHolder inflates a CategoryViewHolder, onBindViewHolder fills in its
 * title, PRO mark and badge, and each holder passes clicks to the adapter's listener.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;

public class SideCategoryGroup extends GroupAdapter {

    private static final String logTag = Utils.getClassTag(SideCategoryGroup.class);

    private final Context context;
    private final LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private Runnable dataSetCallback;
    /**
     * Because the field is static, a call to setCategories on any instance changes what every
     * instance shows. Volatile makes the new array visible to other threads.
     */
    private static volatile CategoryModel[] categories;

    public SideCategoryGroup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public String getTag() {
        return logTag;
    }

    /**
     * An empty array still counts as having categories; only null does not.
     */
    public boolean hasCategories() {
        return categories != null;
    }

    /**
     * Writes the shared static array. The adapter is notified directly only when no parent group
     * adapter took the notification. The callback, if set, then runs after any notify.
     */
    public void setCategories(CategoryModel[] categories) {
        this.categories = categories;
        if (!notifyGroupChanged())
            notifyDataSetChanged();
        if (dataSetCallback != null)
            dataSetCallback.run();
    }

    /**
     * Returns null when no array is set or the position is outside 0..length-1, for example
     * position 5 with 5 categories.
     */
    public String getCategoryLegacyId(int position) {
        if (categories != null && position >= 0 && position < categories.length)
            return categories[position].legacyId;
        return null;
    }

    public CategoryModel getCategory(int position) {
        if (categories != null && position >= 0 && position < categories.length)
            return categories[position];
        return null;
    }

    public void setDataSetCallback(Runnable dataSetCallback) {
        this.dataSetCallback = dataSetCallback;
    }

    // GroupAdapter

    public int getCategoryId(int position) {
        // Returns 0 while no array is set; otherwise the position must lie within the array.
        return categories == null ? 0 : (int) categories[position].id;
    }

    public int getPositionById(int id) {
        if (categories != null) {
            // The scan runs from the end, so when ids repeat the highest matching position is
            // returned. It returns -1 when nothing matches or no array is set.
            for (int i = categories.length - 1; i >= 0; --i) {
                if (categories[i].id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.length;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public char getSection(int position) {
        return '\0';
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeId) {
        return inflateViewHolder(parent, typeId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CategoryViewHolder)holder, position);
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int typeId) {
        View view = inflater.inflate(R.layout.side_item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    public void bindViewHolder(CategoryViewHolder holder, int position) {
        // Indexes the shared array directly, so the array must be set and must hold the position
        // at bind time.
        CategoryModel category = categories[position];

        // The literal-first equals() yields false for a null type. The PRO suffix needs both this
        // check and Utils.isNotUnlocked().
        boolean isPro = Utils.isNotUnlocked(context) && "pro".equals(category.type);

        String title = LocalizedString.getLocalized(context, category.title);

        // Only the PRO case goes through Html.fromHtml, so markup in the localized title is
        // interpreted there and shown as plain text otherwise.
        holder.titleView.setText(isPro ? Html.fromHtml(title + "&nbsp&nbsp<font color='#dc3a2d'>PRO</font>") : title);

        // Both branches set visibility because holders are recycled. A count of 3 shows "+3",
        // while 0 or less hides the badge and the space it takes.
        if (category.newsCount > 0) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setText("+" + String.valueOf(category.newsCount));
        }
        else {
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public final class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView badgeView;

        public CategoryViewHolder(View v) {
            super(v);

            Typeface typeface = AssetTypefaceManager.getRobotoRegular(context);

            titleView = (TextView)v.findViewById(android.R.id.text1);
            titleView.setTypeface(typeface);
            badgeView = (TextView)v.findViewById(android.R.id.text2);
            badgeView.setTypeface(typeface);

            // The listener field is read at click time, so a listener set after the holders exist
            // still gets clicks; with none set the click is dropped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(CategoryViewHolder.this);
                }
            });
        }
    }
}
