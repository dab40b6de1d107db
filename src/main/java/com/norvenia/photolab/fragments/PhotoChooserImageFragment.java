/*
 * Shows a grid of photos in one of three modes (album, recent or detected faces), which the
 * factories pass as a Type in the fragment arguments. onViewCreated builds one
 * GroupRecyclerViewAdapter from several child adapters: an optional camera header, the main cursor
 * adapter, then either a divider and gallery section (Recent) or a progress footer (Face). It
 * starts one loader per section, and onLoadFinished sends each cursor to its section by loader id.
 * Taps resolve to an image and go to NewPhotoChooserActivity. In Recent mode a multi-choice
 * selection is mirrored to the activity, and checked items can be removed on a background thread.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.CameraItemAdapter;
import com.norvenia.photolab.adapters.groups.CursorRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.FaceFinderProgressAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserFaceAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.adapters.groups.RecentCursorAdapter;
import com.norvenia.photolab.adapters.groups.RecentGalleryDividerAdapter;
import com.norvenia.photolab.controls.recycler.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FullSpanGridLayoutManager;
import com.norvenia.photolab.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.loaders.AlbumImagesCursorLoader;
import com.norvenia.photolab.loaders.FaceImagesCursorLoader;
import com.norvenia.photolab.loaders.RecentCursorLoader;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * This fragment is the callback for every loader it starts, so a single onLoadFinished and
 * onLoaderReset serve both the main section and the secondary gallery section, telling them apart
 * by loader id.
 */
public class PhotoChooserImageFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = Utils.getClassTag(PhotoChooserImageFragment.class);
    /**
     * Holds the cursor of the loader whose id equals type.loaderId; its concrete class depends on
     * the mode chosen in onViewCreated.
     */
    private CursorRecyclerViewAdapter mainAdapter;
    /**
     * Non-null only in Recent mode, where it shows the gallery or face results placed below the
     * recent items.
     */
    private CursorRecyclerViewAdapter galleryRecentAdapter;
    private GroupRecyclerViewAdapter groupAdapter;
    private EmptyRecyclerView recyclerView;
    private FullSpanGridLayoutManager layoutManager;
    /**
     * Set only in Face mode; onLoadFinished shows it only while face results exist and
     * FaceFinderService is running.
     */
    private FaceFinderProgressAdapter faceProgressAdapter;
    /**
     * Set only in Recent mode; onLoadFinished hides it when the gallery section below it has no
     * rows.
     */
    private RecentGalleryDividerAdapter recentDividerAdapter;
    private Type type;
    /**
     * Used only in Album mode; it must be assigned before the album loader is created, because
     * onCreateLoader passes it to AlbumImagesCursorLoader.
     */
    private String albumName;
    private View emptyView;

    /**
     * The album name goes into the same arguments Bundle as the Type and is read back under
     * "album_name" in onViewCreated.
     */
    public static PhotoChooserImageFragment newAlbumInstance(String albumName) {
        PhotoChooserImageFragment f = newInstance(Type.Album);
        f.getArguments().putString("album_name", albumName);
        return f;
    }

    public static PhotoChooserImageFragment newRecentInstance() {
        return newInstance(Type.Recent);
    }

    public static PhotoChooserImageFragment newFaceInstance() {
        return newInstance(Type.Face);
    }

    /**
     * Only Album, Recent and Face are passed here, so GalleryRecent and FaceRecent serve as loader
     * ids and are never a fragment's own type.
     */
    private static PhotoChooserImageFragment newInstance(Type type) {
        PhotoChooserImageFragment f = new PhotoChooserImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_image_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();

        Bundle args = getArguments();
        // Setting the enum's class loader lets the Bundle rebuild the Parcelable Type, for example
        // after the arguments were restored from saved state.
        args.setClassLoader(Type.class.getClassLoader());
        type = args.getParcelable(Type.EXTRA);
        if (type == null) {
            throw new IllegalArgumentException("Invalid type!");
        }

        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        // The empty view's content is pushed down by exactly one column width, the same size as a
        // grid cell computed below.
        int emptyViewTopPadding = calculateColumnWidth(emptyView);
        emptyView.setPadding(0, emptyViewTopPadding, 0, 0);

        TextView emptyViewText = (TextView) emptyView.findViewById(R.id.empty_view_text);
        emptyViewText.setText(
                type == Type.Recent ? R.string.photo_chooser_recent_empty :
                        type == Type.Face ? R.string.photo_chooser_faces_empty :
                                R.string.photo_chooser_album_empty
        );

        // The same span count goes to the layout manager and to the spacing decoration, so cell
        // widths and gaps agree.
        final int spanCount = calculateColumnCount(recyclerView);

        final int itemOffset = context.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        layoutManager = new FullSpanGridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new FullSpanProportionalGridSpacingItemDecoration(spanCount, itemOffset, false, itemOffset, false, 1F));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Glide.clear cancels any pending load on a recycled holder's image view, so a late
        // request cannot draw an old image into a reused cell; holders without images are skipped.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder h) {
                ImageView img;
                if (h instanceof PhotoChooserImageAdapter.ImageHolder) {
                    img = ((PhotoChooserImageAdapter.ImageHolder) h).imageView;
                } else if (h instanceof PhotoChooserFaceAdapter.ImageHolder) {
                    img = ((PhotoChooserFaceAdapter.ImageHolder) h).thumbnail;
                } else if (h instanceof RecentCursorAdapter.RecentHolder) {
                    img = ((RecentCursorAdapter.RecentHolder) h).icon;
                } else return;
                Glide.clear(img);
            }
        });

        // A single listener serves both the main adapter and the gallery section under recents;
        // the tapped holder's adapter, not the fragment's type, decides which branch runs.
        OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {

                // A click can arrive after the view or activity is gone, so the tap is dropped in
                // that case.
                if (Utils.isFragmentDestroyed(PhotoChooserImageFragment.this)
                        || groupAdapter == null
                        || type == null) return;

                // NO_POSITION is returned while the adapter has pending changes not yet laid out,
                // so such a tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // The flat position is mapped back to the child adapter that owns it and to the
                // index inside that adapter's cursor.
                GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.getPositionInfo(position);
                if (info == null || info.innerPosition == RecyclerView.NO_POSITION
                        || !(info.adapter instanceof CursorRecyclerViewAdapter) ||
                        !((CursorRecyclerViewAdapter) info.adapter).isItemSelectable(info.innerPosition)) {
                    Utils.showError((ToolbarActivity) getActivity(), R.string.error_io_could_not_open_photo);
                    return;
                }

                NewPhotoChooserActivity activity = (NewPhotoChooserActivity) getActivity();
                // All selections are ended before the chosen image is handed
                // over.
                activity.onFragmentSelectionEnded(PhotoChooserImageFragment.this);

                CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) info.adapter;
                int cursorPosition = info.innerPosition;

                if (adapter instanceof PhotoChooserImageAdapter) {
                    Uri uri = ((PhotoChooserImageAdapter) adapter).getItemUri(cursorPosition);

                    if (Utils.isEmptyUri(uri)) {
                        return;
                    }

                    // Shared element transitions exist only from Lollipop on; on older systems the
                    // array holds one null entry instead of a pair.
                    Pair transitionPair = !Utils.hasLollipop() ? null : new Pair<>(((PhotoChooserImageAdapter.ImageHolder) holder).imageView, getString(R.string.transition_image_name));
                    activity.handleGalleryResults(Collections.singletonList(uri), new Pair[]{transitionPair});
                } else if (adapter instanceof PhotoChooserFaceAdapter) {
                    PhotoChooserFaceAdapter faceAdapter = (PhotoChooserFaceAdapter) adapter;

                    Uri uri = faceAdapter.getUriAt(cursorPosition);
                    if (Utils.isEmptyUri(uri)) {
                        return;
                    }

                    Pair transitionPair = !Utils.hasLollipop() ? null : new Pair<>(((PhotoChooserFaceAdapter.ImageHolder) holder).thumbnail, getString(R.string.transition_image_name));
                    activity.handleGalleryResults(Collections.singletonList(uri), new Pair[]{transitionPair});
                } else if (adapter instanceof PhotoChooserRecentAdapter) {
                    // getCursor returns the adapter's cursor moved to this row, or null when the
                    // row can't be read.
                    Cursor item = adapter.getCursor(cursorPosition);
                    if (item == null) {
                        return;
                    }

                    // The columns are read in the order 0, 2, 1, and that order is what
                    // handleRecentImage receives. Column 5 is the email_notifications flag.
                    String uri1 = item.getString(0);
                    String uri2 = item.getString(2);
                    String uri3 = item.getString(1);
                    boolean emailNotifications = item.getInt(5) != 0;
                    Pair transitionPair = !Utils.hasLollipop() ? null : new Pair<>(((RecentCursorAdapter.RecentHolder)holder).icon, getString(R.string.transition_image_name));
                    activity.handleRecentImage(uri1, uri2, uri3, emailNotifications, transitionPair);
                }
            }
        };

        // Decides whether the section below recents shows face results or all gallery images, and
        // which of the two secondary loaders is started.
        boolean cropCircleEnabled = ((NewPhotoChooserActivity) getActivity()).isCropEnabled();

        // albumName is assigned here, before the loaders are started at the end of this method.
        if (type == Type.Album) {
            albumName = args.getString("album_name");
            mainAdapter = new PhotoChooserImageAdapter(context, onItemClickListener);
        } else if (type == Type.Face) {
            mainAdapter = new PhotoChooserFaceAdapter(context, onItemClickListener);
        } else if (type == Type.Recent) {
            // savedInstanceState lets the recent adapter restore the checked items it wrote in
            // onSaveInstanceState; each callback forwards selection changes to the activity only
            // while the fragment is alive and hosted by NewPhotoChooserActivity.
            mainAdapter = new PhotoChooserRecentAdapter(context, savedInstanceState, onItemClickListener, new MultiChoiceController.OnMultiChoiceListener() {
                @Override
                public void onSelectionStarted() {
                    if ((Utils.isFragmentDestroyed(PhotoChooserImageFragment.this))
                            || !(getActivity() instanceof NewPhotoChooserActivity)) return;
                    ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionStarted(PhotoChooserImageFragment.this);
                }

                @Override
                public void onSelectionEnded() {
                    if ((Utils.isFragmentDestroyed(PhotoChooserImageFragment.this))
                            || !(getActivity() instanceof NewPhotoChooserActivity)) return;
                    ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionEnded(PhotoChooserImageFragment.this);
                }

                @Override
                public void onSelectionCountChanged(int selectedCount) {
                    if ((Utils.isFragmentDestroyed(PhotoChooserImageFragment.this))
                            || !(getActivity() instanceof NewPhotoChooserActivity)) return;
                    ((NewPhotoChooserActivity) getActivity()).setSelectedCount(selectedCount);
                }
            });

            // The holder type created here must match one of the casts in the click listener,
            // which covers both PhotoChooserFaceAdapter and PhotoChooserImageAdapter holders.
            galleryRecentAdapter = cropCircleEnabled ?
                    new PhotoChooserFaceAdapter(context, onItemClickListener) :
                    new PhotoChooserImageAdapter(context, onItemClickListener);
        }

        ArrayList<GroupAdapter> adapters = new ArrayList<>(2);

        // The camera tile is added only when the device reports a rear or front camera; it then
        // takes flat position 0 ahead of every other item.
        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // add header
            adapters.add(new CameraItemAdapter(context, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder) {
                    if (Utils.isFragmentDestroyed(PhotoChooserImageFragment.this) || !(getActivity() instanceof NewPhotoChooserActivity))
                        return;
                    ((NewPhotoChooserActivity) getActivity()).captureImage();
                }
            }));
        }

        // Items appear on screen in list order: camera header, main section, then the Recent
        // divider and gallery section or the Face progress footer.
        adapters.add(mainAdapter);

        if (type == Type.Recent) {
            adapters.add(recentDividerAdapter = new RecentGalleryDividerAdapter(context, cropCircleEnabled, false));
            adapters.add(galleryRecentAdapter);
        } else if (type == Type.Face) {
            adapters.add(faceProgressAdapter = new FaceFinderProgressAdapter(context, false));
        }

        groupAdapter = new GroupRecyclerViewAdapter(adapters);

        groupAdapter.setHasStableIds(true);
        groupAdapter.setStableIds(true);

        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with the same id if there is one, otherwise it
        // calls onCreateLoader; in both cases results arrive in onLoadFinished.
        lm.initLoader(type.loaderId, null, this);
        if (type == Type.Recent) {
            // Recent mode runs a second loader for the gallery section; its id tells
            // onLoadFinished to route the cursor to galleryRecentAdapter.
            lm.initLoader(cropCircleEnabled ? Type.FaceRecent.loaderId : Type.GalleryRecent.loaderId, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If checked recent items survived, for example restored from saved state, the activity is
        // put back into selection mode and shown the count again.
        int selectedRecentCount = getSelectedRecentCount();
        if (selectedRecentCount > 0) {
            ((NewPhotoChooserActivity) getActivity()).onFragmentSelectionStarted(this);
            ((NewPhotoChooserActivity) getActivity()).setSelectedCount(selectedRecentCount);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a RecentCursorAdapter main adapter has failed items to refresh and uses the Recent
        // loader restarted below.
        if (mainAdapter instanceof RecentCursorAdapter) {
            RecentCursorAdapter adapter = ((RecentCursorAdapter) mainAdapter);
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.refreshFailedItems();
            }

            // If the Recent loader is missing or stopped, for example after onDestroyView
            // destroyed it, it is restarted; any exception is logged and ignored.
            LoaderManager lm = getLoaderManager();
            Loader l = lm.getLoader(Type.Recent.loaderId);
            if (l == null || !l.isStarted()) {
                Log.d(TAG, "Restart recent loader");
                try {
                    lm.restartLoader(Type.Recent.loaderId, null, this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the recent selection into outState; onViewCreated passes that bundle back to
        // PhotoChooserRecentAdapter.
        if (mainAdapter instanceof RecentCursorAdapter) {
            ((RecentCursorAdapter) mainAdapter).saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // In Recent mode the Recent loader is destroyed with the view, and onStart or
        // onViewCreated creates it again.
        if (mainAdapter instanceof RecentCursorAdapter) {
            Log.i(TAG, "onDestroyView (" + this + ")");
            getLoaderManager().destroyLoader(Type.Recent.loaderId);
        }

        // The adapter is detached first, then each cursor adapter releases its cursor via
        // swapCursor(null).
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.setAdapter(null);
        }

        if (mainAdapter != null) {
            mainAdapter.swapCursor(null);
        }

        if (galleryRecentAdapter != null) {
            galleryRecentAdapter.swapCursor(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null once the fragment is destroyed or for an unknown id; ids are compared
        // against the Type constants.
        if (!Utils.isFragmentDestroyed(this)) {
            final Context context = getContext();

            if (id == Type.Album.loaderId) {
                return new AlbumImagesCursorLoader(context, albumName);
            } else if (id == Type.Face.loaderId) {
                return new FaceImagesCursorLoader(context);
            } else if (id == Type.Recent.loaderId) {
                return new RecentCursorLoader(context);
            } else if (id == Type.GalleryRecent.loaderId) {
                // A null album name is passed for the gallery section under recents, while
                // FaceRecent uses the same face loader class as Face mode; only the loader id
                // tells them apart.
                return new AlbumImagesCursorLoader(context, null);
            } else if (id == Type.FaceRecent.loaderId) {
                return new FaceImagesCursorLoader(context);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are ignored after destruction, and when the cursor is null or already closed, so
        // no adapter takes a dead cursor.
        if (Utils.isFragmentDestroyed(this) || loader == null
                || data == null || data.isClosed()) return;

        int loaderId = loader.getId();

        if (!(loaderId == Type.Album.loaderId
                || loaderId == Type.Recent.loaderId
                || loaderId == Type.GalleryRecent.loaderId
                || loaderId == Type.Face.loaderId
                || loaderId == Type.FaceRecent.loaderId)) {
            return;
        }

        try {
            // Layout tweaks depend on the fragment's own mode, while routing below depends on
            // which loader finished.
            if (type.loaderId == Type.Recent.loaderId) {
                if (loaderId == Type.Recent.loaderId) {
                    layoutManager.clearFullSpanPositions();
                    // The row after the recents gets a full span: with a camera header at 0 and 7
                    // recent rows at 1 to 7, position 8 is the divider.
                    layoutManager.addFullSpanPosition(data.getCount() + 1); // +1 - header
                } else if (loaderId == Type.GalleryRecent.loaderId || loaderId == Type.FaceRecent.loaderId) {
                    if (recentDividerAdapter != null) {
                        recentDividerAdapter.setVisible(data.getCount() != 0);
                    }
                }
            } else if (type.loaderId == Type.Face.loaderId) {
                // In Face mode the full-span row after the faces is the progress footer, for
                // example position 6 when there are 5 faces and a header.
                layoutManager.clearFullSpanPositions();
                layoutManager.addFullSpanPosition(data.getCount() + 1); // +1 - header
                faceProgressAdapter.setVisible((data.getCount() > 0) &&
                        Utils.isServiceRunning(getContext(), FaceFinderService.class));
            }

            // && binds tighter than ||, so only a gallery or face-recent loader in a Recent
            // fragment goes to galleryRecentAdapter; every other result goes to mainAdapter.
            if (loaderId != Type.GalleryRecent.loaderId && loaderId != Type.FaceRecent.loaderId
                    || type.loaderId != Type.Recent.loaderId) {
                if (mainAdapter != null) {
                    mainAdapter.swapCursor(data);

                    if (recyclerView != null) {
                        // An empty Recent result detaches the whole group adapter, camera tile and
                        // gallery section included; otherwise the group adapter is attached only
                        // when it isn't already.
                        if (loaderId == Type.Recent.loaderId && data.getCount() == 0) {
                            recyclerView.setAdapter(null);
                        } else if (recyclerView.getAdapter() != groupAdapter) {
                            recyclerView.setAdapter(groupAdapter);
                        }
                    }
                }
            } else if (galleryRecentAdapter != null) {
                galleryRecentAdapter.swapCursor(data);
            }
            // The empty view is shown only when the fragment's own loader returns no rows; any
            // other loader's result hides it.
            emptyView.setVisibility(loaderId == type.loaderId && data.getCount() == 0 ? View.VISIBLE : View.GONE);

            if (loaderId == Type.Recent.loaderId) {
                final boolean empty = data.getCount() == 0;
                // Posting defers the activity update to a later pass of the main thread, so the
                // callback checks again that the fragment still exists before using getActivity.
                emptyView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isFragmentDestroyed(PhotoChooserImageFragment.this)) {
                            ((NewPhotoChooserActivity) getActivity()).onAlbumsToggled(empty,
                                    RecentImageSource.hasFaceDetected());
                        }
                    }
                });
            }

            // The same Recent cursor also feeds the activity's multi-list fragment when there is
            // one; exceptions in this method are logged and swallowed.
            if (loaderId == Type.Recent.loaderId) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    PhotoMultiListFragment fragment = ((NewPhotoChooserActivity) activity).getMultiListFragment();
                    if (fragment != null) {
                        fragment.updateFromCursor(data);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            int loaderId = loader.getId();
            // The adapter is picked by the same rule as in onLoadFinished, so a reset releases the
            // cursor that adapter was given.
            CursorRecyclerViewAdapter adapter = (loaderId == Type.GalleryRecent.loaderId || loaderId == Type.FaceRecent.loaderId)
                    && type.loaderId == Type.Recent.loaderId ? galleryRecentAdapter : mainAdapter;

            if (adapter != null) {
                adapter.swapCursor(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits as many cells of at least the minimum width as the window allows, counting one divider
     * per cell: a width of 1080, a minimum width of 200 and a divider of 4 give (1080 + 4) / 204 =
     * 5, never fewer than spanCountMin.
     */
    public static int calculateColumnCount(View view) {
        Resources resources = view.getContext().getResources();

        int itemMinWidth = resources.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_item_min_width);
        int itemOffset = resources.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        int spanCountMin = resources.getInteger(R.integer.photo_chooser_span_count_min);

        Rect windowRect = new Rect();
        view.getWindowVisibleDisplayFrame(windowRect);
        int screenWidth = windowRect.width();
        // The visible frame can be empty before the view is attached to a window, so the display
        // width is used then.
        if (screenWidth <= 0) {
            screenWidth = resources.getDisplayMetrics().widthPixels;
        }

        int spaceWidth = 0;
        // Adding one divider to the width cancels the divider counted after the last cell, since n
        // cells have only n - 1 gaps between them.
        return Math.max(spanCountMin, (screenWidth - spaceWidth + itemOffset) / (itemMinWidth + itemOffset));
    }

    /**
     * With the same numbers, 5 columns give (1080 + 4) / 5 - 4 = 212 pixels, and 5 cells of 212
     * plus 4 gaps of 4 take 1076 of the 1080 pixels.
     */
    public static int calculateColumnWidth(View view) {
        int spanCount = calculateColumnCount(view);

        Rect windowRect = new Rect();
        view.getWindowVisibleDisplayFrame(windowRect);
        int screenWidth = windowRect.width();
        if (screenWidth <= 0) {
            screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        }

        int itemOffset = view.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        return (screenWidth + itemOffset) / spanCount - itemOffset;
    }

    /**
     * Reads the type from the arguments when onViewCreated has not run yet and the field is still
     * unset.
     */
    public Type getType() {
        if (type != null) {
            return type;
        } else {
            Bundle args = getArguments();
            args.setClassLoader(Type.class.getClassLoader());
            return args.getParcelable(Type.EXTRA);
        }
    }

    public void removeSelectedRecent(final String eventType) {
        // hasSelectedRecent is true only when mainAdapter is a RecentCursorAdapter, which makes
        // the cast below valid.
        if (!hasSelectedRecent()) return;
        RecentCursorAdapter adapter = (RecentCursorAdapter) mainAdapter;
        if (adapter == null) return;
        final List<Integer> checkedPositions = adapter.getCheckedPositions();
        if (checkedPositions.size() <= 0) return;
        final int checkedCount = checkedPositions.size();
        // Positions are walked from the highest down; a position outside the adapter, or whose row
        // can't be read, is skipped.
        Collections.sort(checkedPositions);
        final ArrayList<String> paths = new ArrayList<>(checkedCount);
        for (ListIterator<Integer> it = checkedPositions.listIterator(checkedCount); it.hasPrevious(); ) {
            Integer position = it.previous();
            if (position == null || position < 0 || position >= adapter.getItemCount()) continue;
            Cursor cursor = adapter.getCursor(position);
            if (cursor == null) continue;
            // Column 0 values are collected on the calling thread, so the background thread never
            // touches the cursor.
            paths.add(cursor.getString(0));
        }

        // Removal runs off the main thread; if the activity is already destroyed when the thread
        // starts, nothing is removed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (Utils.isActivityDestroyed(activity)) return;
                RecentImageSource source = RecentImageSource.getInstance(activity);
                // Empty strings are skipped, and a failure on one path is logged without stopping
                // the rest; each removal is also reported to analytics with the image's MD5.
                for (String uriString : paths) {
                    if (Utils.isEmptyText(uriString)) continue;
                    try {
                        Uri uri = Uri.parse(uriString);
                        source.removeRecent(uri);
                        AnalyticsEvent.recentRemoved(eventType,
                                Utils.getUriMd5(activity, uri));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public boolean hasSelectedRecent() {
        return getSelectedRecentCount() > 0;
    }

    /**
     * Any main adapter that isn't a RecentCursorAdapter counts as having no selection.
     */
    public int getSelectedRecentCount() {
        return mainAdapter instanceof RecentCursorAdapter
                ? ((RecentCursorAdapter) mainAdapter).getCheckedPositions().size() : 0;
    }

    public void clearSelectedRecent() {
        if (!hasSelectedRecent()) return;
        ((RecentCursorAdapter) mainAdapter).clearSelection();
    }

    /**
     * Each constant is both a display mode and the id of the loader that feeds it, and it travels
     * in Bundles through Parcelable.
     */
    public enum Type implements Parcelable {
        /**
         * Loader ids must differ between constants, because onCreateLoader, onLoadFinished and
         * onLoaderReset tell sections apart by id alone.
         */
        Album(73001), Recent(73002), GalleryRecent(73003), Face(73004), FaceRecent(73005);

        public static final String EXTRA = Type.class.getName();
        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return readType(in);
            }

            @Override
            public Object[] newArray(int size) {
                return newTypeArray(size);
            }

            public Type readType(Parcel in) {
                // The ordinal is read back as an index into values(), so reordering the constants
                // changes what an already parcelled value decodes to.
                return Type.values()[in.readInt()];
            }

            public Type[] newTypeArray(int size) {
                return new Type[size];
            }
        };
        public final int loaderId;

        Type(int loaderId) {
            this.loaderId = loaderId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written; the loader id comes from the constant itself when it is
            // read back.
            dest.writeInt(ordinal());
        }
    }
}
