/*
 * Feed screen with four tabs (recent, trending, best, my) that swaps a FeedFragment of the
 * matching type into the feed_content child container. mPage is the page this instance shows,
 * while the static sPage is a default shared by all instances; sPage starts as SERVER and is
 * replaced by setFeedType. onViewCreated picks the start page, tints and wires the tabs, then
 * calls selectFeed, which reuses or replaces the child fragment and updates the checked marks. Tab
 * clicks and parent page selection pass onPageSelected2 on to the current child feed.
 */
package com.norvenia.neuro.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.norvenia.emoselfie.R;
import com.norvenia.neuro.client.UserToken;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

public class CompositionFragment extends ToolbarFragment implements View.OnClickListener, View.OnLongClickListener, MainTabsFragment.OnPageSelectedListener {

    public static final String TAG = Utils.getClassTag(CompositionFragment.class);
    public static final FeedFragment.FeedType DEFAULT_PAGE = FeedFragment.FeedType.BEST;

    /**
     * SERVER marks that no page has been chosen yet; setFeedType switches only an instance whose
     * mPage is still SERVER.
     */
    private static FeedFragment.FeedType sPage = FeedFragment.FeedType.SERVER;

    @State
    FeedFragment.FeedType mPage = sPage;

    private View feedBottomPanel;

    private View recentTab;
    private View trendingTab;
    private View bestTab;
    private View myTab;

    private CheckedTextView recentCheck;
    private CheckedTextView trendingCheck;
    private CheckedTextView bestCheck;
    private CheckedTextView myCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_tabs, container, false);
    }

    /**
     * An intent extra feed_type overrides sPage; it is read as an ordinal and converted by
     * FeedType.create. Without an activity or the extra, sPage is used.
     */
    private FeedFragment.FeedType getInitialFeedType() {
        if (getActivity() != null) {
            final Intent intent = getActivity().getIntent();
            if (intent != null && intent.hasExtra("feed_type")) {
                return FeedFragment.FeedType.create(intent.getIntExtra("feed_type", sPage.ordinal()));
            }
        }

        return sPage;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a fresh start picks the initial page; on recreation mPage keeps the value it
        // already holds.
        if (savedInstanceState == null) {
            mPage = getInitialFeedType();
        }

        feedBottomPanel = view.findViewById(R.id.feed_bottom_panel);
        recentTab = view.findViewById(R.id.tab_recent);
        trendingTab = view.findViewById(R.id.tab_trending);
        bestTab = view.findViewById(R.id.tab_best);
        myTab = view.findViewById(R.id.tab_my);
        // Each tab must be a ViewGroup whose first child is a CheckedTextView, or these casts
        // fail.
        recentCheck = (CheckedTextView) ((ViewGroup) recentTab).getChildAt(0);
        trendingCheck = (CheckedTextView) ((ViewGroup) trendingTab).getChildAt(0);
        bestCheck = (CheckedTextView) ((ViewGroup) bestTab).getChildAt(0);
        myCheck = (CheckedTextView) ((ViewGroup) myTab).getChildAt(0);

        final Resources res = getResources();
        // Icons are tinted with the feed_tab_selector state list, so setChecked in selectFeed also
        // recolours the icon.
        recentCheck.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.tintDrawable(res, res.getDrawable(R.drawable.ic_tab_recent), R.color.feed_tab_selector), null, null);
        trendingCheck.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.tintDrawable(res, res.getDrawable(R.drawable.ic_tab_tranding), R.color.feed_tab_selector), null, null);
        bestCheck.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.tintDrawable(res, res.getDrawable(R.drawable.ic_tab_best), R.color.feed_tab_selector), null, null);
        myCheck.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.tintDrawable(res, res.getDrawable(R.drawable.ic_tab_my_feed), R.color.feed_tab_selector), null, null);

        recentTab.setOnClickListener(this);
        recentTab.setOnLongClickListener(this);
        trendingTab.setOnClickListener(this);
        trendingTab.setOnLongClickListener(this);
        bestTab.setOnClickListener(this);
        bestTab.setOnLongClickListener(this);
        myTab.setOnClickListener(this);
        myTab.setOnLongClickListener(this);

        // The my tab's visibility is set before selecting. For ME without a token, selectFeed
        // returns null and changes nothing.
        updateMyTabVisibility();
        selectFeed(mPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on each resume so the my tab follows the current token.
        updateMyTabVisibility();
    }

    @Override
    public void onClick(View v) {
        // Any other view falls back to RECENT.
        mPage = v == myTab ? FeedFragment.FeedType.ME :
                v == bestTab ? FeedFragment.FeedType.BEST :
                        v == trendingTab ? FeedFragment.FeedType.TRENDING :
                                v == recentTab ? FeedFragment.FeedType.RECENT : FeedFragment.FeedType.RECENT;

        AnalyticsEvent.compositionList(mPage);

        // onPageSelected2 is sent only when selectFeed returned a fragment, which it does not do
        // for ME without a token.
        FeedFragment feed = selectFeed(mPage);
        if (feed != null) {
            feed.onPageSelected2();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click fires after a long press on a tab.
        return true;
    }

    /**
     * Changes the default for every later instance, but this instance switches only if it still
     * shows SERVER. For example, setFeedType(BEST) moves a SERVER page to BEST, while a
     * user-picked TRENDING stays.
     */
    public void setFeedType(FeedFragment.FeedType type) {
        sPage = type;
        if (mPage == FeedFragment.FeedType.SERVER) {
            mPage = sPage;
            selectFeed(type);
        }
    }

    private FeedFragment selectFeed(FeedFragment.FeedType page) {
        FeedFragment feed = null;

        if (page != FeedFragment.FeedType.ME || UserToken.hasToken()) {
            final FragmentManager fm = getChildFragmentManager();
            final Fragment f = fm.findFragmentById(R.id.feed_content);

            // A child already showing this type is reused, so reselecting a tab keeps its feed.
            if (f instanceof FeedFragment && ((FeedFragment)f).getFeedType() == page) {
                feed = (FeedFragment)f;
            } else {
                feed = FeedFragment.newInstance(page);
                // commit runs asynchronously, so the returned fragment is attached a little later.
                fm.beginTransaction().replace(R.id.feed_content, feed, FeedFragment.TAG).commit();
            }

            recentCheck.setChecked(page == FeedFragment.FeedType.RECENT);
            trendingCheck.setChecked(page == FeedFragment.FeedType.TRENDING);
            bestCheck.setChecked(page == FeedFragment.FeedType.BEST);
            myCheck.setChecked(page == FeedFragment.FeedType.ME);
        }

        return feed;
    }

    public int getContentId() {
        // Returns -1 when there are no arguments or the key is missing.
        return getArguments() != null ? getArguments().getInt("content_id", -1) : -1;
    }

    public void updateMyTabVisibility() {
        if (myTab != null) {
            myTab.setVisibility(UserToken.hasToken() ? View.VISIBLE : View.GONE);
        }
    }

    public void hideBottomPanel() {
        if (feedBottomPanel != null) {
            // Slides the panel down by its own height over 200 ms, and showBottomPanel returns it
            // to 0 over 300 ms. Both do nothing until onViewCreated has found the panel.
            feedBottomPanel.animate().translationY(feedBottomPanel.getHeight()).setDuration(200L).start();
        }
    }

    public void showBottomPanel() {
        if (feedBottomPanel != null) {
            feedBottomPanel.animate().translationY(0).setDuration(300L).start();
        }
    }

    @Override
    public void onPageSelected2() {
        // Ignored once the fragment is destroyed; otherwise passed on to the child feed if it
        // implements the page-selection listener.
        if(Utils.isFragmentDestroyed(this)) {
            return;
        }
        Fragment f = getChildFragmentManager().findFragmentById(R.id.feed_content);
        if(f instanceof MainTabsFragment.OnPageSelectedListener) {
            ((MainTabsFragment.OnPageSelectedListener) f).onPageSelected2();
        }
    }
}
