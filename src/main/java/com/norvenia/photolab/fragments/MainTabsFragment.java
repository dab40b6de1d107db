/*
 * Hosts a ViewPager of tab pages whose list comes from a cursor loader, linked to a TabLayout that
 * sits in the host MainActivity's toolbar. When the loader delivers, the cursor goes into the
 * adapter; then a pending target tab is selected, the tab strip is sized and the toolbar menu is
 * refreshed. mTargetTabId holds a tab to select once tabs exist and is cleared after one use.
 * mLastTabId remembers the shown tab across view teardown and saved state, so the next view opens
 * on it. Each page change schedules a delayed analytics event and tells the shown child page it
 * was selected.
 */
package com.norvenia.photolab.fragments;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.adapters.ConfiguredTabPageAdapter;
import com.norvenia.photolab.loaders.TabsCursorLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

public class MainTabsFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = Utils.getClassTag(MainTabsFragment.class);

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ConfiguredTabPageAdapter adapter;
    /**
     * Tab id to select on the next selectTargetTab call, or -1 when nothing is pending; kept
     * across saved state.
     */
    @State
    protected int mTargetTabId = -1;
    /**
     * Tab id that was shown when the view was last destroyed or state was saved, or -1 before that
     * has happened.
     */
    @State
    protected int mLastTabId = -1;

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tabs_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Choice order is an explicit target, else the last shown tab, else the default tab from
        // Settings; for example, target -1 and last 7 give target 7.
        if (mTargetTabId == -1) {
            mTargetTabId = mLastTabId != -1 ? mLastTabId : Settings.getDefaultTab(getContext());
        }

        final MainActivity activity = (MainActivity) getActivity();

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        adapter = new ConfiguredTabPageAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The tab bar is looked up in the activity's toolbar container, so the host must be a
        // MainActivity whose toolbar holds R.id.tabs, or the cast throws.
        tabLayout = (TabLayout) activity.getToolbarContainer().findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Page selections during state restoration are not reported
        final long ignoreBefore = savedInstanceState == null ? 0 : SystemClock.uptimeMillis() + 500;

        // On a restored view, selections within 500 ms of this point send no analytics; on a fresh
        // view ignoreBefore is 0, so none are skipped.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private Runnable pendingRunnable;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (Utils.isFragmentDestroyed(MainTabsFragment.this) || viewPager == null || adapter == null)
                    return;

                // A new selection cancels the event still pending from the previous one, so
                // swiping quickly reports only a page that stays selected for a full second.
                viewPager.removeCallbacks(pendingRunnable);
                pendingRunnable = null;

                final String tabName = getCurrentTabName("undefined");
                // No event is sent during restoration, for a null name, or for the categories or
                // compositions tab while the activity asks to suppress it; the suppress flag is
                // cleared only when an event is actually scheduled.
                if (SystemClock.uptimeMillis() > ignoreBefore && tabName != null
                        && !(((tabName.equals("categories") || tabName.equals("compositions")) && activity.suppressCategoryEvent))) {

                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isFragmentDestroyed(MainTabsFragment.this)) return;
                            AnalyticsEvent.categorySelected(tabName, AnalyticsEvent.CategorySelectedFrom.TAB);
                        }
                    };
                    activity.suppressCategoryEvent = false;
                    // The event fires 1000 ms later and is dropped if the fragment is destroyed by
                    // then.
                    viewPager.postDelayed(pendingRunnable, 1000);
                }

                // Runs for every selection, including ones that sent no event.
                updateMenuForTab(position);
            }
        });

        // Id 65000 is checked again in onCreateLoader and onLoadFinished, so results for other ids
        // are ignored.
        getLoaderManager().initLoader(65000, null, this);
    }

    // Stretches the tabs over the screen when they fit, otherwise scrolls them with edge padding
    private void updateTabLayoutWidth() {
        if (Utils.isFragmentDestroyed(this)) return;

        int tabCount = adapter.getCount();
        View tabStrip = tabLayout.getChildAt(0);
        if (tabCount > 0 && tabStrip instanceof ViewGroup) {
            ViewGroup.LayoutParams lp = tabLayout.getLayoutParams();
            if (lp != null && tabLayout.getChildCount() > 0) {
                if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tabLayout.setLayoutParams(lp);
                }

                ViewGroup tabStripGroup = (ViewGroup) tabStrip;

                tabStripGroup.setClipToPadding(false);
                if (tabStripGroup.getPaddingLeft() != 0 || tabStripGroup.getPaddingRight() != 0) {
                    tabStripGroup.setPadding(0, 0, 0, 0);
                }

                // Scrollable, centred mode is set before measuring so that each tab reports its
                // natural width rather than a stretched one.
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

                Resources resources = getResources();
                int viewPagerWidth = resources.getDisplayMetrics().widthPixels;

                tabLayout.measure(View.MeasureSpec.makeMeasureSpec(viewPagerWidth, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                // The total is estimated as the widest tab times the tab count; for example, a
                // widest tab of 120 px with 4 tabs gives 480 px, which fits a 720 px phone screen,
                // so the tabs switch to fixed mode and fill the width.
                int widths = 0;
                for (int idx = tabLayout.getTabCount() - 1; idx >= 0; idx--) {
                    final View tabView = tabStripGroup.getChildAt(idx);
                    if (tabView != null) {
                        widths = Math.max(widths, tabView.getMeasuredWidth());
                    }
                }

                widths *= adapter.getCount();

                boolean tablet = resources.getBoolean(R.bool.tablet_layouts);
                int minMargin = resources.getDimensionPixelSize(R.dimen.tabs_margin);
                // Tablet layouts stay scrollable whatever the width.
                if (!tablet && widths < viewPagerWidth) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tabLayout.setLayoutParams(lp);
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                } else {
                    // Each end's padding is the margin plus the text padding, minus the space the
                    // end tab already leaves on each side of its text, clamped at 0; for example,
                    // margin 16 plus 12 gives 28, and a 100 px tab with 60 px of text leaves 20
                    // per side, so the padding is 8.
                    minMargin += resources.getDimensionPixelSize(R.dimen.tab_text_padding_horizontal);
                    int paddingLeft = 0;
                    View firstTab = tabStripGroup.getChildAt(0);
                    TextView firstText = findTextChild(firstTab);
                    if (firstText != null) {
                        paddingLeft = Math.max(0, minMargin - ((firstTab.getMeasuredWidth() - firstText.getMeasuredWidth()) >> 1));
                    }

                    int paddingRight = 0;
                    View lastTab = tabStripGroup.getChildAt(tabStripGroup.getChildCount() - 1);
                    TextView lastText = findTextChild(lastTab);
                    if (lastText != null) {
                        paddingRight = Math.max(0, minMargin - ((lastTab.getMeasuredWidth() - lastText.getMeasuredWidth()) >> 1));
                    }

                    if (tabStripGroup.getPaddingLeft() != paddingLeft || tabStripGroup.getPaddingRight() != paddingRight) {
                        tabStripGroup.setPadding(paddingLeft, 0, paddingRight, 0);
                    }
                }
            }
        }
    }

    // Last child TextView with non-empty text, or null
    private TextView findTextChild(View view) {
        TextView ret = null;
        if (view != null && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = viewGroup.getChildCount() - 1; idx >= 0; idx--) {
                View child = viewGroup.getChildAt(idx);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    if (!TextUtils.isEmpty(textView.getText())) {
                        ret = textView;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onViewCreated has already set up the pager, so the menu can be synced to
        // the page shown first.
        updateMenuForTab(viewPager.getCurrentItem());
    }

    @Override
    public void onDestroyView() {
        // The shown tab is captured before the adapter is detached, because getCurrentTabId needs
        // an adapter; onViewCreated opens the next view on it.
        mLastTabId = getCurrentTabId(mLastTabId);

        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 65000 on a live fragment gets a TabsCursorLoader; in every other case null is
        // returned.
        if (Utils.isFragmentDestroyed(this) || id != 65000) return null;
        return new TabsCursorLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (Utils.isFragmentDestroyed(this)
                || loader == null || loader.getId() != 65000 || data == null || data.isClosed() || adapter == null)
            return;

        try {
            // With no pending target, the current tab id is remembered; if the new cursor puts a
            // different id at the current position, that id becomes the target, so the user stays
            // on the same tab.
            int ensureTabId = mTargetTabId == -1 ? getCurrentTabId(-1) : -1;

            adapter.setCursor(data);
            // onLoaderReset may have detached the adapter, so it is attached again here.
            if (viewPager.getAdapter() != adapter) {
                viewPager.setAdapter(adapter);
            }

            if (ensureTabId != -1 && ensureTabId != getCurrentTabId(-1)) {
                mTargetTabId = ensureTabId;
            }

            // The tab is selected first so that the menu update below reads the final current
            // item.
            selectTargetTab();
            updateTabLayoutWidth();
            updateMenuForTab(viewPager.getCurrentItem());
            refreshTabLayout();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            ErrorLocalization.showError(getActivity(), TAG, throwable);
        }
    }

    public void refreshTabLayout() {
        if (Utils.isFragmentDestroyed(this) || tabLayout == null) return;

        // Posted to run later on the UI thread; the checks are repeated because the view may be
        // gone by then, and re-linking rebuilds the tabs from the adapter.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isFragmentDestroyed(MainTabsFragment.this)
                        || tabLayout == null || viewPager == null) return;
                tabLayout.setupWithViewPager(viewPager);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The pager is detached before the cursor is cleared, so it does not query the old cursor.
        viewPager.setAdapter(null);
        adapter.setCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before calling super so that any state saved there holds the tab shown now.
        mLastTabId = getCurrentTabId(mLastTabId);
        super.onSaveInstanceState(outState);
    }

    public Fragment getCurrentFragment() {
        Fragment res = null;
        if (viewPager != null && viewPager.getAdapter() != null) {
            // The lookup finds a page only when the adapter registered it under this pager-id tag,
            // with the tab id as its item id.
            long uid = adapter.getTabId(viewPager.getCurrentItem());
            String tag = buildFragmentTag(viewPager.getId(), uid);
            res = getChildFragmentManager().findFragmentByTag(tag);
        }
        return res;
    }

    private static String buildFragmentTag(int viewPagerId, long id) {
        return "android:switcher:" + viewPagerId + ":" + id;
    }

    /**
     * If no tabs are loaded yet, the target is kept until the tabs load.
     */
    public void setTargetTabId(int tabId) {
        mTargetTabId = tabId;
        if (adapter != null && adapter.getCount() > 0) {
            selectTargetTab();
        }
    }

    public int getCurrentTabId(int def) {
        try {
            if (viewPager != null && viewPager.getAdapter() != null) {
                // The adapter's long id is narrowed to int; any failure leaves def in place and is
                // logged.
                def = (int) adapter.getTabId(viewPager.getCurrentItem());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Падение приложения во время работы", t);
        }
        return def;
    }

    /**
     * Without an adapter the given type is returned unchanged.
     */
    public int getCurrentTabType(int type) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            type = adapter.getTabType(viewPager.getCurrentItem(), type);
        }
        return type;
    }

    public String getCurrentTabName(String def) {
        String res = def;
        if (viewPager != null && viewPager.getAdapter() != null) {
            res = adapter.getTabName(viewPager.getCurrentItem());
        }
        return res;
    }

    // Selects the target tab, falling back to the default tab (or the first one)
    private void selectTargetTab() {
        // Does nothing while no target is pending or before the pager and adapter exist.
        if (mTargetTabId == -1 || viewPager == null || adapter == null)
            return;

        int idx = -1;
        int defIdx = 0;
        // If neither the target nor the default tab is found, defIdx stays 0 and the first tab is
        // shown; defIdx is never negative, so some page is set whenever this point is reached.
        int def = Settings.getDefaultTab(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            long id = adapter.getTabId(i);
            if (id == mTargetTabId) {
                idx = i;
                break;
            } else if (id == def) {
                defIdx = i;
            }
        }

        if (idx >= 0) {
            viewPager.setCurrentItem(idx, false);
        } else if (defIdx >= 0) {
            viewPager.setCurrentItem(defIdx, false);
        }
        // The target is cleared even when no tab matched, so a missing id does not stay pending.
        mTargetTabId = -1;
    }

    private void updateMenuForTab(int tabIdx) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && viewPager != null && viewPager.getAdapter() != null) {
            // The purchase menu is shown only while Utils reports the app as not unlocked;
            // otherwise the toolbar menu is cleared.
            boolean canPurchase = Utils.isNotUnlocked(activity);
            activity.setCanPurchase(canPurchase);
            if (canPurchase) {
                activity.inflateToolbarMenu(R.menu.main);
            } else {
                activity.clearToolbarMenu();
            }
        }

        // Runs even when there is no activity or adapter; in that case getCurrentFragment returns
        // null and nothing is notified.
        notifyCurrentFragmentSelected();
    }

    private void notifyCurrentFragmentSelected() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof OnPageSelectedListener) {
            ((OnPageSelectedListener) fragment).onPageSelected2();
        }
    }

    /**
     * Implemented by child pages that want to know when they become the shown page; it is called
     * after each selection and menu update.
     */
    public interface OnPageSelectedListener {
        void onPageSelected2();
    }
}
