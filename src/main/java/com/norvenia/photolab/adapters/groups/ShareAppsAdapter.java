/*
 * Lists apps that can receive an image share (ACTION_SEND with an image type) as a group of rows.
 * The data comes from an ActivityChooserModel that keeps its history in a named file and skips one
 * package. DefaultSorter ranks a fixed list of preferred packages first. The model reports list
 * changes through a DataSetObserver that redraws the whole adapter. The observer stays registered
 * until unregister is called, so the owner has to call it when finished; holders and click
 * handling come from ShareBaseAdapter.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.ActivityChooserModel;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = Utils.getClassTag(ShareAppsAdapter.class);

    /**
     * Order matters: weight falls with the index in this list, so earlier packages sort ahead of
     * later ones.
     */
    private final static ArrayList<String> preferredPackages = new ArrayList<>(Arrays.asList(
            "com.instagram.android",    //0
            "com.facebook.katana",      //1
            "com.whatsapp",             //2
            "com.facebook.orca",        //3
            "org.telegram.messenger",   //4
            "com.google.android.gm",    //5
            "com.google.android.apps.messaging",    //6
            "com.viber.voip",           //7
            "com.pinterest",            //8
            "com.twitter.android",      //9
            "com.google.android.apps.plus"          //10
    ));
    private ActivityChooserModel chooserModel;
    private PackageManager packageManager;
    /**
     * Any change in the model's activity list redraws every row.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }
    };

    public ShareAppsAdapter(Context context, final OnItemClickListener listener) {
        super(context, listener);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        packageManager = context.getPackageManager();
        chooserModel = ActivityChooserModel.get(context, "activity_choser_model_history.xml");
        chooserModel.setActivitySorter(new DefaultSorter());
        // Activities from this package are left out of the share list.
        chooserModel.addIgnoredPackage("com.vkontakte.android");
        chooserModel.setIntent(shareIntent);
        chooserModel.registerObserver(dataSetObserver);
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public int getItemCount() {
        return chooserModel.getActivityCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShareItem((ShareItemViewHolder) holder, position);
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < chooserModel.getActivityCount() ?
                chooserModel.getActivity(position) : null;
    }

    /**
     * Returns the index of the activity whose application package and activity class name both
     * match, or -1 if there is none.
     */
    public int findPosition(String packageName, String activityName) {
        final int count = chooserModel.getActivityCount();
        for (int i = 0; i < count; ++i) {
            ResolveInfo info = chooserModel.getActivity(i);
            if (info != null &&
                    info.activityInfo != null &&
                    packageName.equals(info.activityInfo.applicationInfo.packageName) &&
                    activityName.equals(info.activityInfo.name))
                return i;
        }

        return -1;
    }

    /**
     * Any failure from the model is printed and ignored, so the caller gets no signal when nothing
     * was removed.
     */
    public void removeItem(final int position) {
        try {
            chooserModel.removeActivity(position);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void unregister() {
        chooserModel.unregisterObserver(dataSetObserver);
    }

    /**
     * When the activity has both a package and an icon resource id, the icon is loaded through
     * Glide from an android.resource URI built from them; otherwise it comes straight from the
     * PackageManager. Glide.clear first stops an earlier request on this recycled view from
     * overwriting the new icon. Exceptions are printed and swallowed.
     */
    public void bindShareItem(ShareItemViewHolder holder, int position) {
        try {
            Glide.clear(holder.icon);
            ResolveInfo resolveInfo = chooserModel.getActivity(position);

            String packageName = null;
            if (resolveInfo.activityInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
            }

            int resource = resolveInfo.getIconResource();
            if (resource == 0 || packageName == null) {
                holder.icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
            } else {
                Uri uri = Uri.parse("android.resource://" + packageName + "/" + resource);
                Glide.with(context)
                        .load(uri)
                        .into(holder.icon);
            }

            holder.label.setText(resolveInfo.loadLabel(packageManager));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each resolved activity a weight and then sorts the list by its elements' natural
     * ordering. A preferred package gets 1/(index+1): index 0 gets 1, index 2 gets 1/3. All others
     * get 0, and so does the package at index 1 when ShareHelper reports its target activity as
     * ignored.
     */
    private static final class DefaultSorter implements ActivityChooserModel.ActivitySorter {
        @Override
        public void sort(Intent intent, List<ActivityChooserModel.ActivityResolveInfo> resolveInfos,
                      List<ActivityChooserModel.HistoricalRecord> historicalRecords) {
            int count = resolveInfos.size();
            for (int i = 0; i < count; i++) {
                ActivityChooserModel.ActivityResolveInfo resolveInfo = resolveInfos.get(i);
                resolveInfo.weight = 0f;

                final ResolveInfo rInfo = resolveInfo.resolveInfo;
                // Entries missing activity or application info, or with an empty package name,
                // keep the weight 0 set above.
                if (rInfo == null || rInfo.activityInfo == null) continue;
                final ActivityInfo activityInfo = rInfo.activityInfo;
                if (activityInfo.applicationInfo == null) continue;
                String packageName = activityInfo.applicationInfo.packageName;

                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }

                if (!preferredPackages.contains(packageName)
                        || "com.facebook.katana".equals(packageName) && ShareHelper.isIgnoredActivity(rInfo.activityInfo.targetActivity)) {
                    resolveInfo.weight = 0;
                    continue;
                }

                // earlier entries in the preferred list get a higher weight
                int idx = preferredPackages.indexOf(packageName);
                resolveInfo.weight = idx != -1 ? 1f / (idx + 1) : 0f;
            }
            Collections.sort(resolveInfos);
        }
    }
}
