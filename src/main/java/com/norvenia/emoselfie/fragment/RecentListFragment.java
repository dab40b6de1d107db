/*
 * Shows recent photos in a four-column grid loaded through a RecentCursorLoader, turning each row
 * into a source URI and a URI to display. Selection lives in the selected set: a long tap toggles
 * an item, and while anything is selected a plain tap also toggles instead of processing the
 * photo. The HomeActivity delete button is shown only while the set is non-empty. Pressing it
 * hides the selected recents on HomeActivity.backgroundExecutor and then restarts the loader so
 * the grid reloads.
 */
package com.norvenia.emoselfie.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvenia.emoselfie.HomeActivity;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The recents list on Home. A tap processes the photo; a long tap selects it, and the delete
 * button of HomeActivity removes the selected photos from the recents.
 */
public class RecentListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = Utils.getClassTag(RecentListFragment.class);
    private static final int LOADER_ID = 1334;

    private RecyclerView recyclerView;
    private View emptyView;
    private final RecentAdapter adapter = new RecentAdapter();
    /**
     * Source URIs of the selected items. Each URI is held once, and insertion order is kept, so
     * deletion follows the order of selection.
     */
    private final Set<Uri> selected = new LinkedHashSet<>();

    /**
     * Builds crop models from the picked URIs (the loader of the photo chooser, named here as Home
     * uses it).
     */
    public static class EmailNotificationsLoader extends com.norvenia.photolab.loaders.EmailNotificationsLoader {
        public EmailNotificationsLoader(Context context, List<Pair<Uri, Uri>> uris, Callback callback) {
            super(context, uris, callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recent_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recent_list);
        emptyView = root.findViewById(R.id.recent_empty);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, null, this);
        FloatingActionButton deleteFab = ((HomeActivity) getActivity()).getDeleteFab();
        // When getDeleteFab returns null, selection still works but nothing deletes the selected
        // items.
        if (deleteFab != null) {
            deleteFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected();
                }
            });
        }
    }

    public void refresh() {
        if (!Utils.isFragmentDestroyed(this)) {
            // restartLoader drops the old results and queries again, so hidden or newly added
            // recents show up.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    /**
     * The permission itself is not checked; any grant reloads the list.
     */
    public void onPermissionGranted(String permission) {
        refresh();
    }

    private void toggleSelection(Uri uri) {
        // remove returns false when the URI was not selected, so one call both selects and
        // deselects.
        if (!selected.remove(uri)) {
            selected.add(uri);
        }
        // A full rebind is needed because the selection marks are set in onBindViewHolder.
        adapter.notifyDataSetChanged();
        updateDeleteFab();
    }

    private void updateDeleteFab() {
        FloatingActionButton deleteFab = ((HomeActivity) getActivity()).getDeleteFab();
        if (deleteFab != null) {
            if (selected.isEmpty()) {
                deleteFab.hide();
            } else {
                deleteFab.show();
            }
        }
    }

    private void deleteSelected() {
        // The selection is copied and cleared first, so the button hides at once and a later press
        // does not send the same URIs again.
        final List<Uri> uris = new ArrayList<>(selected);
        selected.clear();
        updateDeleteFab();
        // The application context lets the background work finish without holding on to the
        // fragment.
        final Context context = getContext().getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                RecentImageSource source = RecentImageSource.getInstance(context);
                for (Uri uri : uris) {
                    source.hideRecent(uri);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // refresh itself skips the reload if the fragment has been destroyed by then.
                refresh();
            }
        }.executeOnExecutor(HomeActivity.backgroundExecutor);
    }

    private void onRecentClicked(Uri uri) {
        // Once a selection exists, taps extend or shrink it instead of opening a photo.
        if (!selected.isEmpty()) {
            toggleSelection(uri);
        } else {
            ((HomeActivity) getActivity()).processGalleryUris(Collections.singletonList(uri));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for any other id, or once the fragment is destroyed.
        return id == LOADER_ID && !Utils.isFragmentDestroyed(this) ? new RecentCursorLoader(getContext()) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A destroyed fragment, or a cursor that is closed or missing, leaves the current items in
        // place.
        if (Utils.isFragmentDestroyed(this) || data == null || data.isClosed()) {
            return;
        }
        List<Uri[]> items = new ArrayList<>(data.getCount());
        int idColumn = data.getColumnIndex("_id");
        int fileColumn = data.getColumnIndex("file");
        if (data.moveToFirst()) {
            do {
                Uri source = Utils.parseUri(data.getString(idColumn));
                // Without a file column, or when the file value is empty, the source URI itself is
                // shown, so the pair holds the same URI twice.
                String file = fileColumn >= 0 ? data.getString(fileColumn) : null;
                items.add(new Uri[]{source, Utils.isEmptyText(file) ? source : Utils.parseUri(file)});
            } while (data.moveToNext());
        }
        adapter.setItems(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data goes away; the grid is emptied.
        adapter.setItems(Collections.<Uri[]>emptyList());
    }

    private class RecentAdapter extends RecyclerView.Adapter<RecentHolder> {
        /**
         * Each item is {source uri, uri to show}.
         */
        private List<Uri[]> items = Collections.emptyList();

        void setItems(List<Uri[]> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecentHolder holder, int position) {
            final Uri source = items.get(position)[0];
            // The image comes from the display URI at index 1, while the selection mark and clicks
            // use the source URI at index 0.
            Glide.with(RecentListFragment.this).load(items.get(position)[1]).centerCrop().into(holder.image);
            holder.selectedMark.setVisibility(selected.contains(source) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecentClicked(source);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the ordinary click does not also
                    // fire.
                    toggleSelection(source);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class RecentHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View selectedMark;

        RecentHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.recent_image);
            selectedMark = itemView.findViewById(R.id.recent_selected);
        }
    }
}
