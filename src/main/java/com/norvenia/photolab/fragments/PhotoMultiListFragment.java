/*
 * Shows the photos picked for a template as a horizontal strip with a fixed number of slots,
 * template.maxPhotos, and keeps the fragment's own photos list in step with the adapter's chosen
 * items. The hosting NewPhotoChooserActivity adds photos through addPhotos and removes the
 * selected ones through removeSelectedPhotos. It is called back to update its menu, selection mode
 * and selected count. The photos list and the adapter state are saved in onSaveInstanceState and
 * restored in onViewCreated. updateFromCursor copies notification flags and remote URIs from a
 * cursor. It then checks the unmatched photos on a serial background executor and drops those that
 * have neither a usable local file nor a supported remote URI.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.emoselfie.R;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.recycler.SmoothScrollerManager;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PhotoMultiListFragment extends ToolbarFragment {

    public static final String TAG = Utils.getClassTag(PhotoMultiListFragment.class);

    /**
     * Holds one slot per allowed photo, while photos holds the models for the filled slots, in the
     * same order.
     */
    private PhotoChooserMultiSelectAdapter adapter;
    private TemplateModel template;
    private ArrayList<CropNRotateModel> photos;
    private RecyclerView recyclerView;
    /**
     * The pending background check started by updateFromCursor; it is cancelled before a new one
     * starts and when the view is destroyed.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Time of the last "maximum photos" message, in milliseconds; it starts at 0, so the first
     * message is always shown.
     */
    private long lastMaxMessageTime = 0L;

    // refreshes the chooser's menu after the photo list changes
    private void refreshChooserMenu() {
        // The activity may already be gone when this is reached from an adapter callback or from
        // onPostExecute.
        if (Utils.isFragmentDestroyed(this))
            return;

        ((NewPhotoChooserActivity) getActivity()).updateMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_photo_chooser_multi_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // Sets the class loader so the TemplateModel parcelable in the arguments can be
        // unmarshalled.
        args.setClassLoader(TemplateModel.class.getClassLoader());

        template = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        // On first creation the list starts empty, with capacity for template.maxPhotos photos.
        // After recreation the saved list is restored.
        if (savedInstanceState == null) {
            photos = new ArrayList<>(template.maxPhotos);
        } else {
            photos = savedInstanceState.getParcelableArrayList(CropNRotateModel.STATE_PHOTOS);
        }

        final Context context = getContext();

        // The saved state is passed in so the adapter can restore what saveState wrote, such as
        // the selection.
        adapter = new PhotoChooserMultiSelectAdapter(
                context,
                savedInstanceState,
                new MultiChoiceController.OnMultiChoiceListener() {
                    @Override
                    public void onSelectionStarted() {
                        if (Utils.isFragmentDestroyed(PhotoMultiListFragment.this))
                            return;

                        if (getActivity() instanceof NewPhotoChooserActivity) {
                            ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionStarted(PhotoMultiListFragment.this);
                        }
                    }

                    @Override
                    public void onSelectionEnded() {
                        if (Utils.isFragmentDestroyed(PhotoMultiListFragment.this)
                                || !(getActivity() instanceof NewPhotoChooserActivity))
                            return;

                        ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionEnded(PhotoMultiListFragment.this);
                    }

                    @Override
                    public void onSelectionCountChanged(int count) {
                        if (Utils.isFragmentDestroyed(PhotoMultiListFragment.this)
                                || !(getActivity() instanceof NewPhotoChooserActivity))
                            return;

                        ((NewPhotoChooserActivity) getActivity()).setSelectedCount(count);
                    }
                },
                new PhotoChooserMultiSelectAdapter.OnListInternalChangeListener() {
                    @Override
                    public void onItemRemoved(int index) {
                        // Guards against positions outside the list; only when the last photo goes
                        // is the menu refreshed, because the menu's content depends on whether any
                        // photos exist.
                        if (index >= 0
                                && photos.size() > index
                                && photos.get(index) != null) {
                            photos.remove(index);
                            if (photos.size() == 0) {
                                refreshChooserMenu();
                            }
                        }
                    }
                });

        // Fixes the strip at template.maxPhotos slots before filling them; empty slots stay
        // visible and are counted by getItemCount.
        adapter.setItemCount(template.maxPhotos);
        adapter.addModels(photos);

        // The layout's root view must itself be the RecyclerView, or this cast fails.
        recyclerView = (RecyclerView) view;
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Resources res = context.getResources();

        recyclerView.setLayoutManager(new SmoothScrollerManager(view.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setNestedScrollingEnabled(false);

        int hPadding = res.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int divider = res.getDimensionPixelSize(R.dimen.selected_preview_divider);

        // With no divider, the edge padding goes on the RecyclerView itself, and clipToPadding is
        // turned off so items scroll through the padding; otherwise a decoration supplies both the
        // divider and the edge spacing.
        if (divider == 0) {
            recyclerView.setPadding(
                    hPadding,
                    recyclerView.getPaddingTop(),
                    hPadding,
                    recyclerView.getPaddingBottom()
            );
            recyclerView.setClipToPadding(false);
        } else {
            recyclerView.addItemDecoration(new ListSpacingItemDecoration(
                    divider, hPadding, 0, hPadding, 0));
        }

        scrollToLastItem();
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore the action mode for an existing selection
        if (hasSelection()) {
            ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionStarted(this);
            ((NewPhotoChooserActivity) getActivity()).setSelectedCount(adapter.getSelectedPositions().size());
        } else if (hasPhotos()) {
            // photos but no selection: refresh the menu
            refreshChooserMenu();
        }
    }

    /**
     * Falls back to the arguments when called before onViewCreated has set template, and returns
     * -1 when no template can be found.
     */
    public long getTemplateId() {
        long id;
        if (template != null) {
            id = this.template.id;
        } else {
            Bundle args = getArguments();

            if (args != null) {
                args.setClassLoader(TemplateModel.class.getClassLoader());
                TemplateModel t = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

                if (t != null) {
                    return t.id;
                }
            }

            id = -1;
        }
        return id;
    }

    /**
     * Returns true only if a selection existed and was cleared, so a caller can tell whether
     * anything was consumed.
     */
    public boolean clearSelection() {
        boolean result = false;

        if (adapter != null
                && adapter.getSelectedPositions().size() > 0) {
            result = true;
            adapter.clearSelection();
        }
        return result;
    }

    /**
     * With no adapter or no selection, only the menu is refreshed.
     */
    public void removeSelectedPhotos() {
        if (adapter == null) {
            refreshChooserMenu();
            return;
        }

        List<Integer> selectedPositions = adapter.getSelectedPositions();

        if (selectedPositions.size() < 1) {
            refreshChooserMenu();
            return;
        }

        int size = selectedPositions.size();

        if (photos != null
                && size > 0) {

            // Sorting ascending lets the reverse walk below remove the highest positions first.
            Collections.sort(selectedPositions);
            int first = 0;
            ListIterator<Integer> iterator = selectedPositions.listIterator(size);

            // walk from the end so earlier indexes stay valid; ends on the smallest position
            while (iterator.hasPrevious()) {
                first = iterator.previous();

                // A position is dropped from photos only when the adapter also removed its chosen
                // item, which keeps the two lists aligned.
                if (first >= 0 && first < photos.size() && adapter.removeChosenAt(first)) {
                    photos.remove(first);
                    adapter.notifyItemRemoved(first);
                    // Each removal is paired with an insert at the end, so the slot count stays at
                    // template.maxPhotos and the empty slots move to the tail.
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            }

            // Rebinds every slot from the smallest removed position to the end. For example, with
            // 5 slots and positions 1 and 3 selected, first ends at 1 and positions 1 to 4 are
            // rebound.
            int count = adapter.getItemCount() - first;

            if (count > 0) {
                adapter.notifyItemRangeChanged(first, count);
            }

            adapter.clearSelection();
        }
    }

    /**
     * Slots are full when the chosen count reaches the fixed item count; in that case the
     * throttled message is shown and false is returned.
     */
    public boolean hasFreeSlots() {
        if (adapter.getChosenCount() < adapter.getItemCount()) {
            return true;
        }
        showMaxPhotosMessage();
        return false;
    }

    private void showMaxPhotosMessage() {
        // Shows at most one message in any 2500 ms window, so repeated taps on a full strip do not
        // stack messages.
        if (System.currentTimeMillis() - lastMaxMessageTime > 2500L) {
            Utils.showMessage((ToolbarActivity) getActivity(), R.string.photo_chooser_maximum_photos_achieved);
            this.lastMaxMessageTime = System.currentTimeMillis();
        }
    }

    private void scrollToLastItem() {
        // Scrolls unless a tablet layout is shown with a vertical list.
        if (!getResources().getBoolean(R.bool.tablet_layouts)
                || ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation() != LinearLayoutManager.VERTICAL) {
            // Targets the last chosen item, or slot 0 when nothing is chosen: 3 chosen scrolls to
            // position 2, and 0 chosen scrolls to position 0.
            recyclerView.smoothScrollToPosition(Math.max(adapter.getChosenCount(), 1) - 1);
        }
    }

    public void addPhotos(List<CropNRotateModel> chosenModels, String source) {
        int chIndex, size = chosenModels.size();

        if (size <= 0) {
            return;
        }

        // Taken before adding, so the menu is refreshed only on the change from no photos to some.
        final boolean empty = photos.size() == 0;

        // This is the index of the first free slot, taken before adding, so the rebind
        // covers the new ones.
        chIndex = adapter.getChosenCount();

        int count = 0;

        Context context = getContext();
        Uri uri;

        for (int i = 0; i < size; i++) {
            CropNRotateModel m = chosenModels.get(i);

            // Stops at the first model the adapter refuses, for example when the slots are full.
            // With 2 chosen, 4 slots and 3 models, two are added, the message is shown and the
            // loop ends with count 2.
            if (!adapter.tryAddPair(m.uriPair)) {
                showMaxPhotosMessage();
                break;
            }

            photos.add(m);

            ++count;
        }

        if (count > 0) {
            // Rebinds only the newly filled slots: in the example above, positions 2 and 3.
            adapter.notifyItemRangeChanged(chIndex, count);
            scrollToLastItem();
            if (empty) {
                refreshChooserMenu();
            }

            if (context == null) {
                return;
            }

            // The new models are the last count entries of photos, so this walks back from the
            // end, logging one selection event per added photo in reverse order.
            ListIterator<CropNRotateModel> iterator = photos.listIterator(photos.size());

            while (count > 0
                    && iterator.hasPrevious()) {
                CropNRotateModel s = iterator.previous();

                uri = s.uriPair.localUri;
                AnalyticsEvent.photoSelected(template.legacyId, source, Utils.getUriMd5(context, uri),
                        template instanceof CompositionModel);
                --count;
            }
        }
    }

    public int getAvailableCount() {
        // Reports 0 before the view and adapter exist; otherwise it gives the remaining free
        // slots.
        return adapter == null ? 0 : template.maxPhotos - adapter.getChosenCount();
    }

    public boolean hasPhotos() {
        return adapter != null && adapter.getChosenCount() > 0;
    }

    public boolean hasSelection() {
        return adapter != null && adapter.getSelectedPositions().size() > 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved alongside the adapter state so that onViewCreated can rebuild both after
        // recreation.
        outState.putParcelableArrayList(CropNRotateModel.STATE_PHOTOS, photos);

        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask does not run onPostExecute, so a check that was still running
            // cannot touch this view after it is gone.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public ArrayList<CropNRotateModel> getPhotos() {
        return photos;
    }

    public Pair<View, String> getTransitionPair() {
        return new Pair<View, String>(recyclerView, getString(R.string.transition_image_stack));
    }

    /**
     * Does nothing when there are no photos, the fragment is destroyed, or the cursor is null or
     * closed.
     */
    public void updateFromCursor(Cursor cursor) {
        if (photos == null
                || photos.size() <= 0
                || Utils.isFragmentDestroyed(this)
                || cursor == null
                || cursor.isClosed()) {
            return;
        }
        // Only the newest check should apply its result, so any earlier one still running is
        // cancelled.
        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (photos != null &&
                photos.size() > 0) {
            // Each pair keys a model by its local URI string; a pair is removed once a cursor row
            // matches it, so what remains are the unmatched photos.
            final List<Pair<String, CropNRotateModel>> pairs = new LinkedList<Pair<String, CropNRotateModel>>();

            for (CropNRotateModel model : photos) {
                pairs.add(Pair.create(model.uriPair.localUri.toString(), model));
            }

            if (pairs.size() > 0
                    && cursor.moveToFirst()) {
                // Each row's "_id" value is compared with the local URI strings; a match takes its
                // notification flag and remote URI from the same row.
                int idIdx = cursor.getColumnIndex("_id");
                int notificationsIdx = cursor.getColumnIndex("email_notifications");
                int uriIdx = cursor.getColumnIndex("uri");
                String uri;

                do {
                    uri = cursor.getString(idIdx);
                    Iterator<Pair<String, CropNRotateModel>> iterator = pairs.iterator();
                    while (iterator.hasNext()) {
                        Pair<String, CropNRotateModel> next = iterator.next();

                        if (next.first.equals(uri)) {
                            next.second.emailNotifications = cursor.getInt(notificationsIdx) != 0;
                            next.second.uriPair.remoteUri = Utils.parseUri(cursor.getString(uriIdx));
                            iterator.remove();
                        }
                    }
                } while (pairs.size() > 0 && cursor.moveToNext());
            }
            // Only unmatched photos need the file check, which runs on the serial executor so
            // checks do not run at the same time.
            if (pairs.size() > 0) {
                loadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!Utils.isFragmentDestroyed(PhotoMultiListFragment.this)
                                && !isCancelled()) {
                            if (pairs != null && pairs.size() > 0) {
                                if (pairs.size() > 0) {
                                    RecentImageSource locImgSrc = RecentImageSource.getInstance(PhotoMultiListFragment.this.getContext());
                                    Uri locImgUri, inputUri;

                                    Iterator<Pair<String, CropNRotateModel>> iterator = pairs.iterator();

                                    // keep only photos whose local file is missing
                                    while (iterator.hasNext()) {
                                        Pair<String, CropNRotateModel> next = iterator.next();

                                        locImgUri = next.second.uriPair.localUri;
                                        inputUri = locImgSrc.getFileForUri(locImgUri);

                                        // A pair is kept only when the looked-up URI is not
                                        // Uri.EMPTY and is either null or not an existing file;
                                        // every other pair is dropped from the list.
                                        if (!Uri.EMPTY.equals(inputUri)
                                                && (inputUri == null ||
                                                !new File(inputUri.getPath()).isFile())) {
                                            continue;
                                        }
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Re-checks the fragment, cancellation and the lists, because the view may
                        // have changed while the check ran.
                        if (!Utils.isFragmentDestroyed(PhotoMultiListFragment.this)
                                && !isCancelled()
                                && adapter != null
                                && photos != null
                                && photos.size() > 0
                                && pairs != null
                                && pairs.size() > 0) {
                            Context context = getContext();
                            boolean changed = false;
                            boolean removed;

                            for (Pair<String, CropNRotateModel> p : pairs) {
                                if (!Utils.isUriSupported(context, p.second.uriPair.remoteUri)) {
                                    // Repeats while both the photos list and the adapter give up a
                                    // matching entry, so duplicates of the same model are all
                                    // removed.
                                    do {
                                        removed = photos.remove(p.second)
                                                && adapter.removeChosenPair(p.second.uriPair);
                                        changed |= removed;
                                    } while (removed);
                                }
                            }

                            if (changed) {
                                // A full refresh is used because the removed positions are not
                                // tracked.
                                adapter.notifyDataSetChanged();
                                if (photos.size() <= 0) {
                                    // handle empty selection
                                    refreshChooserMenu();
                                }
                            }
                        }
                    }
                };
                loadTask.executeOnExecutor(Utils.serialExecutor);
            }
        }
    }
}
