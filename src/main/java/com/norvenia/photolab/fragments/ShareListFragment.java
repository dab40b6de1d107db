/*
 * Builds the share screen's horizontal list from up to three grouped adapters: an optional
 * composition item, a download item and the share apps. A GroupRecyclerViewAdapter joins them into
 * one flat list. Each click is passed to the host ShareActivity. When an app is picked, its
 * package, class and inner position are remembered; the next onResume removes that item, scrolls
 * to where the same app now sits, and clears the record. The apps adapter is unregistered when the
 * view is destroyed.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareCompositionAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class ShareListFragment extends ToolbarFragment {

    public static final String TAG = Utils.getClassTag(ShareListFragment.class);
    private RecyclerView recyclerView;
    private GroupRecyclerViewAdapter adapter;
    private ShareAppsAdapter shareAppsAdapter;
    private String selectedPackageName;
    private String selectedClassName;
    /**
     * -1 means no pending selection; onResume acts only when the position and both names are set.
     */
    private int selectedPosition = -1;

    /**
     * The template goes under TemplateModel.SIMPLE_CLASS_NAME and is read back in onViewCreated.
     */
    public static ShareListFragment newInstance(TemplateModel template) {
        final ShareListFragment fragment = new ShareListFragment();

        final Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, template);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Capacity 3 matches the most groups added below.
        ArrayList<GroupAdapter> groupAdapters = new ArrayList<>(3);

        final Context context = getContext();
        final TemplateModel template = getArguments().getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        // Casts without checking, so the host must be ShareActivity; the composition group is
        // added only when canCreateComposition() returns true.
        if(((ShareActivity) getActivity()).canCreateComposition()) {
            groupAdapters.add(new ShareCompositionAdapter(context, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder) {
                    if(!Utils.isFragmentDestroyed(ShareListFragment.this)) {
                        final FragmentActivity activity = getActivity();
                        if(activity instanceof ShareActivity) {
                            ((ShareActivity) activity).createComposition(null);
                        }
                    }
                }
            }));
        }

        // Saves to the device through ShareActivity, but only while the host activity is alive.
        groupAdapters.add(new ShareDownloadAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                final FragmentActivity activity = getActivity();
                if (activity instanceof ShareActivity && !Utils.isActivityDestroyed(activity)) {
                    ((ShareActivity) activity).saveToDevice(false);
                }
            }
        }));

        groupAdapters.add(shareAppsAdapter = new ShareAppsAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                final FragmentActivity activity = getActivity();
                if (Utils.isActivityDestroyed(activity) || adapter == null || shareAppsAdapter == null) {
                    return;
                }
                int position = holder.getAdapterPosition();
                // NO_POSITION is for a holder being removed or not yet laid
                // out.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                final GroupRecyclerViewAdapter.PositionInfo info;
                // Maps the flat list position to a position inside the apps group; innerPosition
                // is what indexes shareAppsAdapter.
                info = adapter.getPositionInfo(position);

                final Object item = info != null ? shareAppsAdapter.getItem(info.innerPosition) : null;
                ResolveInfo rInfo;
                rInfo = item instanceof ResolveInfo ? (ResolveInfo) item : null;

                if (rInfo != null) {
                    // The selection is recorded only when the full component info is present.
                    // Sharing below still goes ahead without it.
                    if (rInfo.activityInfo != null &&
                            rInfo.activityInfo.applicationInfo != null &&
                            rInfo.activityInfo.applicationInfo.packageName != null &&
                            rInfo.activityInfo.name != null) {
                        ShareListFragment.this.selectedPackageName = rInfo.activityInfo.applicationInfo.packageName;
                        ShareListFragment.this.selectedClassName = rInfo.activityInfo.name;
                        ShareListFragment.this.selectedPosition = info.innerPosition;
                    }

                    if (activity instanceof ShareActivity) {
                        // Builds a share intent from the host and sends it to the chosen app's
                        // ResolveInfo.
                        Intent share = ((ShareActivity) activity).createShareIntent(null);
                        ((ShareActivity) activity).shareToTarget(share, rInfo);
                    }
                }
            }
        }));

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Flat positions follow the group order: composition if present, then download, then the
        // apps.
        recyclerView.setAdapter(adapter = new GroupRecyclerViewAdapter(groupAdapters));

        final boolean showTutorial = Utils.shouldShowTutorial() && savedInstanceState == null && false;
        if(showTutorial) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three fields are reset afterwards, so each tap leads to at most one scroll.
        if (selectedPackageName != null && selectedClassName != null && selectedPosition != -1) {
            scrollToApp(selectedPackageName, selectedClassName, selectedPosition);
            selectedPackageName = null;
            selectedClassName = null;
            selectedPosition = -1;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shareAppsAdapter != null) {
            // Unregisters the apps adapter when the view is destroyed.
            shareAppsAdapter.unregister();
        }
    }

    /**
     * The item at the recorded inner position is removed first, then the app is looked up again by
     * package and class. A lookup result of -1 means no scroll. The inner index is converted to a
     * flat position before scrolling. Any Throwable is printed and swallowed, so a stale position
     * cannot crash onResume.
     */
    public void scrollToApp(String packageName,
                            String className,
                            int position) {
        if (packageName == null || className == null) {
            return;
        }
        try {
            shareAppsAdapter.removeItem(position);
            final int finalPosition = shareAppsAdapter.findPosition(packageName, className);
            if (finalPosition != -1) {
                recyclerView.smoothScrollToPosition(adapter.getFlatPosition(shareAppsAdapter, finalPosition));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
