/*
 * Drives a post-processing bottom panel: an optional strip of tabs and an effect list that joins a
 * fixed no-effect group with templates loaded for the current tab. The chosen tab and effect live
 * in mResultInfo, which comes from the arguments on a fresh start and otherwise from the @State
 * field. setResultInfo and updateSelection push that state into the adapters. A tab click changes
 * the current tab and restarts the loader; onCreateLoader resolves which tab to load, and
 * onLoadFinished fills the effect group, attaches the adapter and may ask the activity to reload
 * the moved selection. Effect clicks are passed to PostprocessingActivity instead of changing the
 * selection here.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingNoEffectGroup;
import com.norvenia.photolab.adapters.groups.PostprocessingTabGroup;
import com.norvenia.photolab.controls.recycler.FilledLinearLayoutManager;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.loaders.PostprocessingCursorLoader;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class PostprocessingListFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Pair<Cursor, List<TemplateModel>>> {
    public static final String TAG = Utils.getClassTag(PostprocessingListFragment.class);

    private RecyclerView tabList;
    private RecyclerView effectList;

    /**
     * Written and read by the generated injector as a parcelable under the key "mResultInfo";
     * every handler below reads the current tab and position from it.
     */
    @State
    protected ResultInfo mResultInfo;

    /**
     * Tab configuration for the kind in the arguments; tabGroup is only created when this holds
     * two or more entries, so tabGroup may stay null.
     */
    private PostprocessingTab[] tabs;

    private PostprocessingEffectGroup effectGroup;
    private PostprocessingTabGroup tabGroup;

    /**
     * Joins the no-effect group and effectGroup into one flat list; flat positions from it are
     * what the position objects carry as effectPosition.
     */
    private GroupRecyclerViewAdapter groupAdapter;

    public static PostprocessingListFragment newInstance(TemplateModel templateModel,
                                                         ResultInfo resultInfo,
                                                         Postprocessing.Kind kind) {
        // Each value is stored under a key taken from its model class, and onViewCreated reads
        // them back with the same keys; changing a key on one side only makes that read return
        // null.
        final PostprocessingListFragment f = new PostprocessingListFragment();
        final Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, templateModel);
        args.putParcelable(ResultInfo.logTag, resultInfo);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; all wiring happens in onViewCreated once
        // the view exists.
        return inflater.inflate(R.layout.postprocessing_bottom_block, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        final TemplateModel templateModel = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        final Postprocessing.Kind kind = args.getParcelable(Postprocessing.Kind.EXTRA);

        // Only on a fresh start, so that on recreation the arguments do not overwrite the tab and
        // effect choice held in the @State field.
        if (savedInstanceState == null) {
            mResultInfo = args.getParcelable(ResultInfo.logTag);
        }

        final Context context = getContext();

        // mResultInfo must be non-null from here on; this line and the no-effect group both
        // dereference mainProcessingResult.
        tabs = Settings.getPostprocessingTabs(context, kind, mResultInfo.mainProcessingResult.enabled);

        tabList = (RecyclerView) view.findViewById(R.id.tab_list);
        tabList.setLayoutManager(new FilledLinearLayoutManager(context));

        // With zero or one tab the strip is hidden, and the loader still falls back to tabs[0]
        // when any tab is present.
        if(tabs != null && tabs.length > 1) {
            // A tab position of -1 means no tab was chosen yet; defaulting to the first tab keeps
            // the tab group and the loader on the same tab.
            if(mResultInfo.getCurrentTab().tabPosition == -1) {
                mResultInfo.setCurrentTab(new ResultInfo.PostprocessingTabPosition(0, tabs[0].legacyId));
            }

            tabGroup = new PostprocessingTabGroup(context, tabs, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder) {
                    if (Utils.isFragmentDestroyed(PostprocessingListFragment.this)
                            || mResultInfo == null || tabGroup == null) {
                        return;
                    }

                    final int flatPosition = holder.getAdapterPosition();
                    // NO_POSITION is returned for a holder that is no longer bound; clicking the
                    // already current tab is ignored so the list is not reloaded.
                    if (flatPosition == RecyclerView.NO_POSITION || flatPosition == mResultInfo.getCurrentTab().tabPosition) {
                        return;
                    }

                    final PostprocessingTab tab = tabGroup.getTab(flatPosition);
                    if(tab != null) {
                        AnalyticsEvent.postprocessingTabSelected(templateModel.legacyId, tab.legacyId, flatPosition, kind);

                        mResultInfo.setCurrentTab(new ResultInfo.PostprocessingTabPosition(flatPosition, tab.legacyId));
                        updateSelection(false);
                        // restartLoader drops the existing loader so onCreateLoader runs again and
                        // picks up the newly stored current tab; initLoader would keep delivering
                        // the old tab's data.
                        getLoaderManager().restartLoader(1635147001, null, PostprocessingListFragment.this);
                    }
                }
            });
            tabList.setAdapter(tabGroup);

            // Posting defers the scroll until the strip has been laid out; the range check skips a
            // saved tab position beyond the current item count.
            tabList.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isFragmentDestroyed(PostprocessingListFragment.this)) return;

                    final int tabPosition = mResultInfo.getCurrentTab().tabPosition;
                    if(tabPosition >= 0 && tabGroup.getItemCount() > tabPosition) {
                        tabList.scrollToPosition(tabPosition);
                    }
                }
            });
        } else {
            tabList.setVisibility(View.GONE);
        }

        effectList = (RecyclerView) view.findViewById(android.R.id.list);
        final int effectSpacing = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider);
        effectList.addItemDecoration(new ListSpacingItemDecoration(effectSpacing));

        // Order matters: the no-effect group is added first, so its first item sits at flat
        // position 0, which updateSelection treats as the no-effect choice.
        final ArrayList<GroupAdapter> effectGroups = new ArrayList<>(2);

        final PostprocessingNoEffectGroup noEffectGroup = new PostprocessingNoEffectGroup(context, mResultInfo.mainProcessingResult.local, mResultInfo.mainProcessingResult.trackingInfo,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder) {
                        if (Utils.isFragmentDestroyed(PostprocessingListFragment.this)
                                || groupAdapter == null || mResultInfo == null) {
                            return;
                        }

                        // Re-clicking the selected entry does nothing; otherwise the current
                        // position is handed to the activity's selectTab, and this handler does
                        // not change the adapter's selection itself.
                        if (groupAdapter.getSelectedPosition() == holder.getAdapterPosition()) {
                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).selectTab(mResultInfo.getCurrentPosition());
                        }
                    }
                },
                new PostprocessingNoEffectGroup.OnException() {
                    @Override
                    public void onFailure(Exception e) {
                        if (Utils.isFragmentDestroyed(PostprocessingListFragment.this)
                                || mResultInfo == null) {
                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).onFileError(mResultInfo.mainProcessingResult.local, e);
                        }
                    }
                });

        // This cast requires the host to be a PostprocessingActivity; the group is given the
        // activity's post-processing result keys.
        effectGroup = new PostprocessingEffectGroup(
                context,
                ((PostprocessingActivity) getActivity()).getPostprocessingResultKeys(),
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder) {
                        if (Utils.isFragmentDestroyed(PostprocessingListFragment.this)
                                || mResultInfo == null) {
                            return;
                        }

                        final int flatPosition = holder.getAdapterPosition();
                        if (flatPosition == RecyclerView.NO_POSITION) {
                            return;
                        }

                        if (groupAdapter.getSelectedPosition() == flatPosition) {
                            return;
                        }

                        // Flat positions span both groups, so only clicks that land in effectGroup
                        // are turned into a template, using the position inside that group.
                        GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(flatPosition);
                        if (positionInfo == null || positionInfo.adapter != effectGroup) {
                            return;
                        }
                        TemplateModel model = effectGroup.getTemplate(positionInfo.innerPosition);

                        if(model != null) {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof PostprocessingActivity) {
                                ResultInfo.PostprocessingTabPosition position = mResultInfo.getCurrentTab();

                                // Combines the current tab with the clicked flat position and
                                // template; mResultInfo is not updated here, only passed on
                                // through loadPosition.
                                final ResultInfo.PostprocessingPosition clickedPosition = new ResultInfo.PostprocessingPosition(
                                        position.tabPosition, position.tabLegacyId,
                                        positionInfo.position, model.legacyId, model);
                                ((PostprocessingActivity) activity).loadPosition(clickedPosition);
                            }
                        }
                    }
                });

        effectGroups.add(noEffectGroup);
        effectGroups.add(effectGroup);

        groupAdapter = new GroupRecyclerViewAdapter(effectGroups);
        groupAdapter.setStableIds(true);

        // Runs after both groups exist, so the progress flag and the selection can be applied to
        // effectGroup and groupAdapter.
        setResultInfo(mResultInfo);

        // initLoader reuses a running loader with this id if one exists, otherwise it calls
        // onCreateLoader; the same id is checked in both callbacks.
        getLoaderManager().initLoader(1635147001, null, this);
    }

    /**
     * Public entry point for replacing the state. The progress flag follows hasFuturePosition;
     * when it flips and effectGroup exists, the group is updated and the selection is forced to
     * re-apply. Example: old flag false, new flag true, so setShowProgress(true) and
     * updateSelection(true) run.
     */
    public void setResultInfo(ResultInfo resultInfo) {
        mResultInfo = resultInfo;

        final boolean oldProgress = effectGroup != null ? effectGroup.getShowProgress() : false;
        final boolean newProgress = mResultInfo.hasFuturePosition();

        final boolean showProgressUpdated = oldProgress != newProgress && effectGroup != null;
        if(showProgressUpdated) {
            effectGroup.setShowProgress(newProgress);
        }

        updateSelection(showProgressUpdated);
    }

    /**
     * Brings both adapters in line with mResultInfo; invalidateTemplate re-applies the effect
     * selection even if its flat position has not changed.
     */
    private void updateSelection(boolean invalidateTemplate) {
        if(mResultInfo != null && groupAdapter != null) {
            final ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getCurrentTab();

            if(tabGroup != null && tabs.length > 1) {
                final int oldTabSelection = tabGroup.getSelectedPosition();
                // For an unset tab the first tab is selected only when nothing is selected yet, so
                // an existing selection is kept.
                if(tabPosition.tabPosition == -1) {
                    if(oldTabSelection == -1) {
                        tabGroup.setSelectedPosition(0);
                    }
                } else {
                    if(oldTabSelection != tabPosition.tabPosition) {
                        tabGroup.setSelectedPosition(tabPosition.tabPosition);
                    }
                }
            }

            final ResultInfo.PostprocessingPosition position = mResultInfo.getCurrentPosition();

            int newEffectSelection = -1;
            // Position 0 is the no-effect entry and is used as is; any other position is
            // recomputed from the template's index in effectGroup, so the selection follows the
            // template after the list reloads and becomes -1 if the template is absent.
            if (position.effectPosition == 0) {
                newEffectSelection = position.effectPosition;
            } else {
                if(position.templateModel != null) {
                    int innerPosition = effectGroup.indexOf(position.templateModel);
                    if(innerPosition != -1) {
                        newEffectSelection = groupAdapter.getFlatPosition(effectGroup, innerPosition);
                    }
                }
            }

            final int oldSelection = groupAdapter.getSelectedPosition();
            if (oldSelection != newEffectSelection) {
                groupAdapter.setSelectedPosition(newEffectSelection);
            } else if (invalidateTemplate && newEffectSelection != -1) {
                groupAdapter.setSelectedPosition(-1);
                groupAdapter.setSelectedPosition(newEffectSelection);
            }
        }
    }

    @Override
    public Loader<Pair<Cursor, List<TemplateModel>>> onCreateLoader(int id, Bundle args) {
        if (Utils.isFragmentDestroyed(this) || id != 1635147001
                || Utils.isEmptyArray(tabs)) {
            return null;
        }

        final ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getCurrentTab();
        PostprocessingTab tab = null;
        if(tabPosition.tabPosition == -1) {
            tab = tabs[0];
        } else {
            if(!Utils.isEmptyText(tabPosition.tabLegacyId)) {
                if(tabPosition.tabPosition < tabs.length) {
                    PostprocessingTab tmpTab = tabs[tabPosition.tabPosition];
                    if(tmpTab != null && tabPosition.tabLegacyId.equals(tmpTab.legacyId)) {
                        tab = tmpTab;
                    }
                }
                if(tab == null) {
                    for(PostprocessingTab tmpTab : tabs) {
                        if(tmpTab == null) {
                            continue;
                        }
                        if(tabPosition.tabLegacyId.equals(tmpTab.legacyId)) {
                            tab = tmpTab;
                            break;
                        }
                    }
                }
            }
            if(tab == null) {
                mResultInfo.setCurrentTab(ResultInfo.PostprocessingTabPosition.NO_POSITION);
                tab = tabs[0];
            }
        }

        return new PostprocessingCursorLoader(getContext(), tab,
                mResultInfo.mainProcessingResult.enabled);
    }

    @Override
    public void onLoadFinished(Loader<Pair<Cursor, List<TemplateModel>>> loader, Pair<Cursor, List<TemplateModel>> data) {
        if (Utils.isFragmentDestroyed(this) || loader == null
                || loader.getId() != 1635147001
                || data == null || data.second == null
                || mResultInfo == null) {
            return;
        }

        final ResultInfo.PostprocessingPosition oldPosition = mResultInfo.getCurrentPosition();
        // Looked up before setTemplates, so the old flat position is resolved against the list
        // that was showing when it was chosen.
        GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.getPositionInfo(oldPosition.effectPosition);

        effectGroup.setTemplates(data.second);

        // Only when the tab has not changed since the position was chosen and the old selection
        // lay in effectGroup; after a tab switch the old template is not chased into the new list.
        if(mResultInfo.getCurrentTab().tabPosition == oldPosition.tabPosition && positionInfo != null && positionInfo.adapter == effectGroup) {
            FragmentActivity activity = getActivity();
            if(activity instanceof PostprocessingActivity) {
                final PostprocessingActivity postActivity = (PostprocessingActivity) activity;

                // If the template is missing from the new list (or the selection was the no-effect
                // entry), the activity is sent the current position via selectTab. If it moved,
                // the activity gets the same template at its new flat position: a template at flat
                // position 3 that is now at 5 leads to loadPosition with 5.
                final int innerPosition = (oldPosition.effectPosition != 0 && oldPosition.templateModel != null) ?
                        effectGroup.indexOf(oldPosition.templateModel)
                        : -1;
                if (innerPosition == -1) {
                    postActivity.selectTab(mResultInfo.getCurrentPosition());
                } else {
                    final int flatPosition = groupAdapter.getFlatPosition(effectGroup, innerPosition);
                    if (flatPosition != -1 && flatPosition != oldPosition.effectPosition) {
                        if (flatPosition == 0) {
                            postActivity.loadPosition((ResultInfo.PostprocessingPosition) (mResultInfo != null ? mResultInfo.getCurrentPosition() : ResultInfo.PostprocessingTabPosition.NO_POSITION));
                        } else {
                            postActivity.loadPosition(new ResultInfo.PostprocessingPosition(
                                    oldPosition.tabPosition, oldPosition.tabLegacyId,
                                    flatPosition, oldPosition.templateModel.legacyId, oldPosition.templateModel));
                        }
                    }
                }
            }
        }

        // The adapter is attached only after the first load, so the effect list never shows an
        // unfilled group; later loads keep the same adapter.
        if(effectList.getAdapter() != groupAdapter) {
            effectList.setAdapter(groupAdapter);
        }

        // On the same tab the list scrolls to the template's new flat position, or to the top when
        // it is missing or no template was chosen; after a tab switch the scroll is left alone.
        if(mResultInfo.getCurrentTab().tabPosition == oldPosition.tabPosition) {
            int innerPosition = (oldPosition.effectPosition != 0 && oldPosition.templateModel != null) ? effectGroup.indexOf(oldPosition.templateModel) : -1;
            int scrollPosition = 0;
            if (innerPosition != -1) {
                scrollPosition = groupAdapter.getFlatPosition(effectGroup, innerPosition);
            }

            effectList.scrollToPosition(scrollPosition);
        }

        // Final pass so both adapters reflect mResultInfo against the new template list.
        updateSelection(false);
    }

    @Override
    public void onLoaderReset(Loader<Pair<Cursor, List<TemplateModel>>> loader) {
        if(effectList != null) {
            effectList.setAdapter(null);
        }
    }
}
