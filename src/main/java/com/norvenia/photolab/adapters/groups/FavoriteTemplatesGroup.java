/*
 * Adds multi-choice selection to the typed content grid. A MultiChoiceController tracks selected
 * positions and is restored from and saved to a Bundle under a key derived from the class tag. It
 * sets up each new holder against the attached RecyclerView and refreshes each holder's checked
 * state after the base binding. The RecyclerView reference is held only between attach and detach.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.ads.AdFetcher;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class FavoriteTemplatesGroup extends TypedContentAdapter {

    private static final String TAG = Utils.getClassTag(FavoriteTemplatesGroup.class);

    private static final String MULTI_CHOICE_KEY = TAG.toLowerCase() + "_multi_choice_list";

    private final MultiChoiceController<ItemHolder> multiChoiceController;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; null whenever the group is not
     * attached.
     */
    private RecyclerView recyclerView2;

    public FavoriteTemplatesGroup(Context context,
                                  Bundle savedInstanceState,
                                  int imageSize,
                                  MultiChoiceController.OnMultiChoiceListener multiChoiceListener,
                                  AdFetcher fetcher,
                                  int activeAdIndex) {
        super(context, imageSize, fetcher, activeAdIndex);
        // A missing bundle, a missing list or an empty list all leave the controller starting with
        // no restored selection.
        ArrayList<Integer> selectedPositions = savedInstanceState == null ? null : savedInstanceState.getIntegerArrayList(MULTI_CHOICE_KEY);
        multiChoiceController = new MultiChoiceController<>(this, multiChoiceListener, selectedPositions != null && selectedPositions.size() > 0 ? selectedPositions : null);
    }

    @Override
    public char getSection(int position) {
        return super.getSection(position);
    }

    public void saveInstanceState(Bundle outState) {
        multiChoiceController.saveState(outState, MULTI_CHOICE_KEY);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView2 = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView2 = null;
    }

    @Override
    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        ItemHolder holder = super.createItemHolder(parent, viewType);
        // multi-choice setup needs the attached RecyclerView
        if (recyclerView2 != null) {
            // Holders created while the group is detached skip this setup, and this class does not
            // set them up later.
            multiChoiceController.setupHolder(recyclerView2, holder);
        }
        return holder;
    }

    @Override
    public void bindItemHolder(ItemHolder holder, int position) {
        super.bindItemHolder(holder, position);
        // Runs after the base bind, so the checked state matches this position once the base has
        // bound it.
        multiChoiceController.updateChecked(holder, position);
    }

    public void clearSelection() {
        multiChoiceController.clearSelection(recyclerView2);
    }

    public ArrayList<Integer> getSelectedPositions() {
        // The result is a new list, so changing it does not alter the controller's list.
        ArrayList<Integer> positions = multiChoiceController.getSelectedPositions();
        ArrayList<Integer> selectedIds = new ArrayList<>(positions.size());
        selectedIds.addAll(positions);
        return selectedIds;
    }

}
