/*
 * Shows a list of sticker groups in a navigation pane beside a content pane that shows the
 * stickers of the chosen group. Each onResume starts a cursor loader. Its result is turned into
 * groups and passed to setGroups, which restores the saved selection, fills the list adapter,
 * scrolls to it and calls selectGroup. selectGroup highlights the row, updates the top panel and
 * the host activity, and reuses or replaces the ImageSourceFragment in the content pane.
 * NaviDrawer hides whether the layout has a sliding drawer, and the drawer's slide offset fades
 * the row titles through the shared groupAlpha.
 */
package com.norvenia.stickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mail.ui.TwoPaneLayout;
import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.data.StickerImpl;
import com.norvenia.stickers.loaders.StickerCollectionCursorLoader;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.PersistentData;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.view.DividerItemDecoration;

import java.util.ArrayList;

public class StickersFragment extends ToolbarFragment {

    /**
     * Passing the same id to initLoader on every onResume lets the LoaderManager reconnect to the
     * existing loader instead of creating another.
     */
    private static final int LOADER_ID = 1005;
    /**
     * Duration in milliseconds of the group bar's translationZ animation.
     */
    private static final int ANIM_DURATION = 300;
    private static final String CUR_GROUP_POS = "cur_group_pos";

    /**
     * Index into groups of the selected group. It is saved under CUR_GROUP_POS across recreation
     * and can be overridden by savedGroupName once groups arrive.
     */
    private int currentGroup = 1;
    /**
     * Group name to look up when the next groups list arrives. setGroups uses it once and then
     * clears it.
     */
    private String savedGroupName;

    private ArrayList<StickersGroup> groups;
    /**
     * Title alpha taken from the drawer slide offset. It is applied to visible rows while sliding
     * and to each row as it is bound, so rows scrolled in later match.
     */
    private float groupAlpha = 1f;
    private final Interpolator alphaInterpolator = new AccelerateInterpolator(1.5f);
    private NaviDrawer drawer;
    private StickerCollectionSource collectionSource;
    private RecyclerView drawerList;
    private View rootView;
    private View groupBar;

    /**
     * Gives onCreateView one API whether or not the inflated layout provides a sliding drawer.
     */
    private static abstract class NaviDrawer {

        /**
         * Any other view, including a null result from findViewById, gets the no-op StaticDrawer.
         */
        public static NaviDrawer create(View view) {
            return view instanceof TwoPaneLayout ? new MiniDrawer((TwoPaneLayout) view) : new StaticDrawer();
        }

        abstract void attach(Activity act);

        abstract boolean isOpen();

        abstract void close();

        abstract void setDrawerListener(DrawerListener listener);

        public interface DrawerListener {
            void onSlide(float offset);
        }
    }

    /**
     * Used when there is no drawer: isOpen is always false, so closeDrawerIfOpen returns false and
     * close calls do nothing.
     */
    private static class StaticDrawer extends NaviDrawer {
        @Override
        public void attach(Activity act) {
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void close() {
        }

        @Override
        public void setDrawerListener(DrawerListener listener) {
        }
    }

    /**
     * Forwards every call to the TwoPaneLayout. attach closes the pane so the drawer starts
     * closed.
     */
    private static class MiniDrawer extends NaviDrawer {

        private TwoPaneLayout pane;

        public MiniDrawer(TwoPaneLayout pane) {
            this.pane = pane;
        }

        @Override
        public void attach(Activity act) {
            pane.closeDrawer();
        }

        @Override
        public boolean isOpen() {
            return pane.isDrawerFullyOpen();
        }

        @Override
        public void close() {
            pane.closeDrawer();
        }

        @Override
        public void setDrawerListener(final DrawerListener listener) {
            // Wraps the NaviDrawer listener in the TwoPaneLayout listener type so callers never
            // depend on TwoPaneLayout.
            pane.setDrawerListener(new TwoPaneLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(float slideOffset) {
                    listener.onSlide(slideOffset);
                }
            });
        }
    }

    /**
     * Returns true only when an open drawer was closed by this call, so the caller can tell
     * whether anything happened.
     */
    public boolean closeDrawerIfOpen() {
        if (drawer != null && drawer.isOpen()) {
            drawer.close();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collectionSource = new StickerCollectionSource(getActivity());

        // Saved instance state takes priority over the persisted group name and event checks.
        if (savedInstanceState != null) {
            currentGroup = savedInstanceState.getInt(CUR_GROUP_POS);
        } else {
            String curEventName = StickerCollectionSource.findCurrentEventName();
            String lastEventName = PersistentData.getLastStickerEvent(getActivity());
            // When a current event exists and differs from the last one recorded, selection falls
            // back to group 1 and the saved name is not restored. Otherwise, including when there
            // is no current event, the last group name is restored later in setGroups.
            if (curEventName != null && !TextUtils.equals(curEventName, lastEventName)) {
                currentGroup = 1;
            } else {
                savedGroupName = PersistentData.getLastStickerGroupName(getActivity());
            }
            // The event name is written only when it changed, including a change to null, so the
            // next launch compares against it.
            if (!TextUtils.equals(curEventName, lastEventName)) {
                PersistentData.setLastStickerEvent(getActivity(), curEventName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CUR_GROUP_POS, currentGroup);
    }

    public void hideDrawer() {
        if (drawer != null) {
            drawer.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stckr_stickers_fragment, container, false);

        // The drawer listener is registered before drawerList is assigned, which is why onSlide
        // checks drawerList for null.
        drawer = NaviDrawer.create(rootView.findViewById(R.id.drawer_layout));
        drawer.attach(getActivity());
        drawer.setDrawerListener(new NaviDrawer.DrawerListener() {
            @Override
            public void onSlide(float offset) {
                float newAlpha;
                // Offsets above 0.5 keep the titles fully opaque. Below that, offset * 2 passes
                // through AccelerateInterpolator(1.5), which raises its input to the power 3, so
                // offset 0.25 gives 0.5 and then alpha 0.125.
                if (offset > 0.5) {
                    newAlpha = 1;
                } else {
                    newAlpha = alphaInterpolator.getInterpolation(offset * 2);
                }

                // Visible rows are walked only when the alpha actually changed, which avoids
                // redundant work on every slide callback.
                if (drawerList != null && newAlpha != groupAlpha) {
                    groupAlpha = newAlpha;

                    final int count = drawerList.getChildCount();
                    for (int j = 0; j < count; j++) {
                        View child = drawerList.getChildAt(j);
                        final GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) drawerList.getChildViewHolder(child);
                        if (holder != null) {
                            ViewCompat.setAlpha(holder.title, groupAlpha);
                        }
                    }

                }
            }
        });
        drawerList = (RecyclerView) rootView.findViewById(R.id.drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.addItemDecoration(new DividerItemDecoration());

        // Both top panel buttons hand off to the host activity with null arguments; the cast
        // requires the host to be a SticksCollection.
        rootView.findViewById(R.id.top_panel_group_action_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SticksCollection) getActivity()).confirmAndBuy(null, false);
            }
        });
        rootView.findViewById(R.id.top_panel_group_action_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SticksCollection) getActivity()).askToInstall(null);
            }
        });

        groupBar = rootView.findViewById(R.id.sticker_group_bar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume; an existing loader delivers its current data instead of being
        // rebuilt.
        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    private StickersGroup getGroup(int idx) {
        // Yields null before the first load or when idx is at or past the end of the list.
        return groups != null && groups.size() > idx ? groups.get(idx) : null;
    }

    /**
     * Selecting a group updates the list highlight, top panel, host activity and content pane,
     * then persists the group name.
     */
    private void selectGroup(int position) {
        this.currentGroup = position;

        if (drawerList != null && drawerList.getAdapter() instanceof GroupAdapter) {
            final GroupAdapter adapter = (GroupAdapter) drawerList.getAdapter();
            adapter.setSelected(currentGroup);
            adapter.notifyDataSetChanged();
        }

        // The source index chosen here is 1 for the recent-stickers stub, 0 for a regular group
        // (with its name and type in args) and -1 when no group exists at that position.
        int imagePage = -1;

        Bundle args = new Bundle();

        StickersGroup stickersGroup = getGroup(position);
        if (stickersGroup instanceof StickersGroup.RecentStub) {
            imagePage = 1;
        } else if (stickersGroup != null) {
            imagePage = 0;

            args.putString(StickerImpl.EXTRA_GROUP_NAME, stickersGroup.name);
            args.putString(StickerImpl.EXTRA_GROUP_TYPE, stickersGroup.type);
        }

        updateTopPanel(stickersGroup);
        ((SticksCollection) getActivity()).setCurrentGroup(stickersGroup);

        args.putInt("image_src_idx", imagePage);

        final Fragment curContentFragment = getChildFragmentManager().findFragmentById(R.id.content_pane);

        ImageSourceFragment fragment;
        // The existing content fragment is reused only if it was built for the same source index.
        // Switching between two regular groups just passes new args, while switching to or from
        // the recent stub replaces the fragment.
        if (curContentFragment instanceof ImageSourceFragment &&
                curContentFragment.getArguments() != null &&
                imagePage == curContentFragment.getArguments().getInt("image_src_idx", -1)
                ) {

            fragment = (ImageSourceFragment) curContentFragment;
            fragment.onImageSourceChanged(args);

        } else {

            fragment = new ImageSourceFragment();
            fragment.setArguments(args);

            getChildFragmentManager().beginTransaction().replace(R.id.content_pane, fragment, "StickerStripsFragment").commit();

        }

        // Set on every selection because the fragment may be newly created.
        fragment.setScrollListener(scrollListener);

        // The name is persisted so a fresh onCreate can restore this group through savedGroupName.
        if (stickersGroup != null) {
            PersistentData.setLastStickerGroupName(getActivity(), stickersGroup.name);
        }
    }

    /**
     * Lifts the group bar off the content once the sticker list leaves its top position.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Remembers the last target elevation so the animation is not restarted on each scroll
        // event while translationZ is still moving toward that same target.
        int lastElevation = -1;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (groupBar == null) {
                return;
            }
            boolean scrolledToTop = recyclerView.computeVerticalScrollOffset() == 0;

            // translationZ exists from API 21. Older versions fade the foreground of a separate
            // shadow layout instead.
            if (Build.VERSION.SDK_INT >= 21) {
                int elevation = scrolledToTop ? 0 : Utils.dpToPx(4);
                if (groupBar.getTranslationZ() != elevation && lastElevation != elevation) {
                    lastElevation = elevation;
                    groupBar.animate().translationZ(elevation).setDuration(ANIM_DURATION).start();
                }
            } else {

                final View supportShadow = rootView.findViewById(R.id.layoutSupportShadow);
                if (supportShadow instanceof FrameLayout) {
                    final Drawable foreground = ((FrameLayout) supportShadow).getForeground();
                    if (foreground != null) {
                        final int scrollOffset = recyclerView.computeVerticalScrollOffset();

                        // Alpha rises 10 per pixel of scroll and is clamped to 0..255. A 10 px
                        // offset gives 100, and any offset of 26 px or more gives full opacity.
                        foreground.setAlpha(Math.max(0, Math.min(255, scrollOffset * 10)));
                    }
                }
            }
        }
    };

    /**
     * A null group leaves the panel unchanged. Purchased groups hide both buttons. Unpurchased
     * groups show Buy if installed, otherwise Download, never both.
     */
    public void updateTopPanel(StickersGroup group) {
        if (group != null) {
            ((TextView) rootView.findViewById(R.id.top_panel_group_name)).setText(group.getTitle(getActivity()));

            TextView buyButton = (TextView) rootView.findViewById(R.id.top_panel_group_action_buy);
            TextView downloadButton = (TextView) rootView.findViewById(R.id.top_panel_group_action_download);

            boolean showBuy = !group.isPurchased() && group.isInstalled(getActivity());
            boolean showDownload = !showBuy && !group.isPurchased();

            buyButton.setVisibility(showBuy ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(showDownload ? View.VISIBLE : View.GONE);

            if (showBuy) {
                group.bindBuyButton(buyButton);
            }
        }
    }

    /**
     * Asks the host activity to run whatever action fits the group; indexes with no group are
     * ignored.
     */
    private void downloadGroup(int idx) {
        StickersGroup group = getGroup(idx);
        if (group != null) {
            ((SticksCollection) getActivity()).performGroupAction(group);
        }
    }

    /**
     * Reads the adapter position stored as the row's tag in onBindViewHolder. The drawer is closed
     * after selection only on non-tablet, portrait configurations.
     */
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBusy()) {
                return;
            }
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    int idx = (Integer) tag;
                    selectGroup(idx);

                    StickersGroup group = getGroup(idx);
                    // The literal "null" is reported when no group exists at the index.
                    String id = group != null ? group.name : "null";
                    AnalyticsHelper.trackStickersGroupSelected(id);

                    if (drawer != null &&
                            !getResources().getBoolean(R.bool.stckr_is_tablet) &&
                            !getResources().getBoolean(R.bool.landscape)) {
                        drawer.close();
                    }
                }
            }
        }
    };

    /**
     * Handles taps on the lock or download icon. It selects the group first, so the content and
     * top panel match the group whose action runs.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBusy()) {
                return;
            }
            int idx = (Integer) view.getTag();

            selectGroup(idx);
            downloadGroup(idx);
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new StickerCollectionCursorLoader(getActivity(), collectionSource, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            try {
                // Closed or null cursors are skipped. Any failure while building groups is printed
                // and swallowed, leaving the previous list in place.
                if (cursor != null && !cursor.isClosed()) {
                    ArrayList<StickersGroup> groups = StickerCollectionSource.buildGroups(getActivity(), cursor);
                    setGroups(groups);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    public void setGroups(ArrayList<StickersGroup> groups) {
        this.groups = groups;

        // The first group whose name matches becomes current. The name is cleared even without a
        // match, so later loads keep the current index.
        if (savedGroupName != null && groups != null) {
            for (int j = 0; j < groups.size(); j++) {
                StickersGroup group = groups.get(j);
                if (group != null && savedGroupName.equals(group.name)) {
                    currentGroup = j;
                    break;
                }
            }
            savedGroupName = null;
        }

        if (drawerList != null) {
            if (drawerList.getAdapter() instanceof GroupAdapter) {
                final GroupAdapter adapter = (GroupAdapter) drawerList.getAdapter();
                adapter.setData(groups, currentGroup);
                adapter.notifyDataSetChanged();
            } else {
                final GroupAdapter adapter = new GroupAdapter(getActivity(), groups, currentGroup);
                drawerList.setAdapter(adapter);
            }
            // counted is how many 48dp rows fit in the display's shorter side; for example, 1080
            // px at 144 px per row gives 7. With 20 groups and currentGroup 5 (below 20 - 7), the
            // list scrolls to 4 so the row above stays visible; currentGroup 15 scrolls straight
            // to 15.
            try {
                // try to scroll to the current item
                int itemHeight = Utils.dpToPx(48);
                int counted = DisplayDimension.shorterSide / itemHeight;
                drawerList.scrollToPosition((currentGroup > 0 && currentGroup < groups.size() - counted)
                        ? currentGroup - 1 : currentGroup);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Runs even when the list view is absent, so the top panel, activity and content pane
        // still follow the loaded data.
        selectGroup(currentGroup);
    }

    /**
     * Binds each group to a navigation row, highlighting the row at the selected index. Selection
     * changes only through setData or setSelected followed by notifyDataSetChanged.
     */
    private class GroupAdapter extends RecyclerView.Adapter {

        private Context context;
        private int selected = 0;
        private ArrayList<StickersGroup> groups;
        private LayoutInflater inflater;

        public GroupAdapter(Context context, ArrayList<StickersGroup> groups, int selected) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            setData(groups, selected);
        }

        public void setData(ArrayList<StickersGroup> groups, int selected) {
            this.groups = groups;
            this.selected = selected;
        }

        public void setSelected(int position) {
            selected = position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.stckr_stickers_navi_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderP, int position) {
            try {
                ViewHolder holder = (ViewHolder) holderP;

                // Position tags on the row and the lock icon are how the shared click listeners
                // know which group was tapped.
                holder.itemView.setTag(position);
                holder.lockIcon.setTag(position);

                setNaviItemState(holder.itemView, holder.title, position == selected);

                StickersGroup group = groups.get(position);
                holder.title.setText(group.getTitle(getActivity()));
                ViewCompat.setAlpha(holder.title, groupAlpha);

                // Unpurchased groups show a lock icon when installed and a download icon when not;
                // purchased groups hide it.
                boolean lock = !group.isPurchased();
                boolean installed = group.isInstalled(getActivity());
                holder.lockIcon.setVisibility(lock ? View.VISIBLE : View.GONE);
                if (lock) {
                    holder.lockIcon.setImageResource(installed ? R.drawable.stckr_ic_lock : R.drawable.stckr_ic_download);
                }
                // The selected flag is passed to loadThumb so the thumbnail can reflect selection.
                group.loadThumb(context, holder.thumb, position == selected);

                holder.statusIcon.setVisibility(group.isNewGroup ? View.VISIBLE : View.GONE);

                Utils.bindEmptyHolder(holderP, position);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }

        /**
         * Click listeners are attached once when the holder is created; each bind only updates the
         * position tags they read.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumb;
            public TextView title;
            public ImageView lockIcon;
            public ImageView statusIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                thumb = (ImageView) itemView.findViewById(android.R.id.icon1);
                title = (TextView) itemView.findViewById(android.R.id.text1);
                lockIcon = (ImageView) itemView.findViewById(android.R.id.icon2);
                statusIcon = (ImageView) itemView.findViewById(android.R.id.icon);

                itemView.setOnClickListener(groupClickListener);
                lockIcon.setOnClickListener(actionClickListener);
            }
        }
    }

    /**
     * Selected rows use the selected background colour and the accent text colour; others use the
     * default background drawable and navigation text colour. Null views are skipped.
     */
    public void setNaviItemState(View layout, TextView tv, boolean selected) {
        if (layout != null) {
            layout.setBackgroundResource(selected ? R.color.stckr_stickers_navi_selected : R.drawable.stckr_sticker_navi_bg);
        }
        if (tv != null) {
            tv.setTextColor(tv.getResources().getColor(selected ? R.color.stckr_accent : R.color.stckr_stickers_navi_text));
        }
    }
}
