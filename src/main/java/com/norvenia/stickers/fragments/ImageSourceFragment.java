/*
 * Shows a grid of thumbnails for one ImageSource, picked by the "image_src_idx" argument from the
 * application's provider or the default provider. A loader builds an ImagesCursorLoader from the
 * arguments merged with saved or filter arguments, and its cursor feeds ImageAdapter, which binds
 * camera, colour or pattern tiles, sticker previews and photos. A tap is accepted only if its row
 * matches the position recorded at touch-down, and then goes to the hosting ImageSelector
 * activity. Selection changes are broadcast through SELECTION_CHANGED_URI, and every registered
 * instance redraws its grid when it hears one.
 */
package com.norvenia.stickers.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.stickers.R;
import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.data.RecentStickerImpl;
import com.norvenia.stickers.data.StickerImpl;
import com.norvenia.stickers.loaders.ImagesCursorLoader;
import com.norvenia.stickers.models.CursorRecyclerViewAdapter;
import com.norvenia.stickers.models.ImageSelector;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.utils.CanScrollVerticallyDelegate;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

public class ImageSourceFragment extends ToolbarFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Carries no data; it only signals "selection changed" to the observer registered in onCreate.
     */
    public static final Uri SELECTION_CHANGED_URI = Uri.parse("content://com.norvenia.stickers/inner_image_selected");

    private RecyclerView recyclerView;
    private ImageSource imageSource;
    private ImageAdapter adapter;
    private View emptyView;
    private Bundle savedArgs;
    /**
     * Adapter position under the finger at the last ACTION_DOWN; -1 when no child was under it.
     */
    private int selectedPosition = -1;
    private RecyclerView.OnScrollListener scrollListener;
    private ContentObserver contentObserver;

    private CanScrollVerticallyDelegate canScrollDelegate = new CanScrollVerticallyDelegate() {
    };

    /**
     * Columns are floor((width - spacing) / itemSizePx). Example: on a phone with a non-sticker
     * source, 88 dp at density 2 is 176 px, and a 720 px width gives floor(720 / 176) = 4.
     */
    public static int computeSpanCount(Context context, ImageSource source) {
        final Resources resources = context.getResources();
        boolean isTablet = resources.getBoolean(R.bool.stckr_is_tablet);
        boolean isStickerSrc = source instanceof StickerImpl || source instanceof RecentStickerImpl;
        // Tablets use 120 dp for sticker sources and 136 dp for others; phones use 88 dp for both.
        float itemSize = isTablet ? (isStickerSrc ? 120 : 136) : 88;
        float itemSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemSize, resources.getDisplayMetrics());
        int spacing = 0;
        int width = resources.getBoolean(R.bool.landscape)
                ? DisplayDimension.longerSide : DisplayDimension.shorterSide;
        if (isStickerSrc) {
            // Sticker sources lose the drawer width from the available width: the open width on
            // tablets and the mini width on phones.
            spacing = resources.getDimensionPixelOffset(isTablet ? R.dimen.stckr_two_pane_drawer_width_open : R.dimen.stckr_two_pane_drawer_width_mini);
        }
        return (int) Math.floor((width - spacing) / itemSizePx);
    }


    /**
     * Wakes the content observer of every instance registered for this URI, so all of them redraw
     * their selection state.
     */
    public static void notifySelectionChanged(ContentResolver contentResolver) {
        contentResolver.notifyChange(SELECTION_CHANGED_URI, null);
    }

    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        // With no view yet, the listener is only stored and is added in onCreateView.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the main looper because onChange touches the adapter.
        this.contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // Registered per fragment instance here and unregistered in onDetach.
        getActivity().getContentResolver().registerContentObserver(SELECTION_CHANGED_URI, false, contentObserver);
    }

    @Override
    public void onDetach() {
        if (contentObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stckr_fragment_image_source, container, false);

        final Bundle args = getArguments();
        // Saved state takes priority; it already holds the last filter arguments, because
        // onSaveInstanceState copies savedArgs into it.
        this.savedArgs = savedInstanceState != null ? savedInstanceState
                : args != null ? args : null;

        // The application may provide its own image sources
        this.imageSource = (getActivity().getApplication() instanceof ImageSource.ImageSourceProvider
                ? (ImageSource.ImageSourceProvider) getActivity().getApplication() : ImageSource.DEFAULT_PROVIDER)
                .getImageSource(args.getInt("image_src_idx"));

        // Created without a cursor; onLoadFinished swaps the data in.
        adapter = new ImageAdapter(getActivity(), null, imageSource);
        emptyView = view.findViewById(R.id.empty_root);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The column count depends on the source type, so it is computed only after imageSource is
        // resolved.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), computeSpanCount(getActivity(), imageSource)));
        recyclerView.setAdapter(adapter);

        // Remember the adapter position under the finger to confirm the click target
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (rv != null && e != null) {
                    // Only touch-down is recorded and false is returned, so the grid still scrolls
                    // and the item still receives the click.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        final View childView = rv.findChildViewUnder(e.getX(), e.getY());
                        selectedPosition = rv.getChildAdapterPosition(childView);
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });

        if (this.scrollListener != null) {
            recyclerView.addOnScrollListener(this.scrollListener);
        }

        // initLoader reattaches an existing loader with the same id after recreation instead of
        // querying again.
        loadCursor(true);

        return view;
    }


    /**
     * Non-filterable sources ignore new arguments entirely.
     */
    public void onImageSourceChanged(Bundle args) {
        if (imageSource.isFilterable()) {
            this.savedArgs = args;
            loadCursor(false);
            // Posted so the scroll runs after the pending layout, and the list starts at the top
            // of the new results.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    private void loadCursor(boolean init) {
        // Starts from a copy of the original arguments, then overlays savedArgs so that filter
        // values override the defaults.
        Bundle args = new Bundle(getArguments());
        args.putAll(savedArgs);
        // initLoader keeps an existing loader and its arguments; restartLoader throws it away so
        // the new arguments are used.
        if (init) {
            getLoaderManager().initLoader(1008, args, this);
        } else {
            getLoaderManager().restartLoader(1008, args, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Filter arguments survive recreation and become savedArgs in onCreateView.
        if (savedArgs != null) {
            outState.putAll(savedArgs);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The Bundle is the merged one built in loadCursor.
        return new ImagesCursorLoader(getActivity(), imageSource, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (emptyView != null) {

                // A null, closed or empty cursor shows the source's own empty text and icon.
                final boolean showEmptyView = data == null || data.isClosed() || data.getCount() == 0;
                emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);

                if (showEmptyView) {
                    ((TextView) emptyView.findViewById(android.R.id.text1))
                            .setText(imageSource.getEmptyText());
                    ((ImageView) emptyView.findViewById(android.R.id.icon))
                            .setImageResource(imageSource.getEmptyIcon());
                }
            }

            if (this.adapter != null) {
                // The cursor is handed to the adapter even when it is empty, so stale rows
                // disappear.
                this.adapter.swapCursor(data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            if (loader != null && (loader.getId() == 1008
                    || this.adapter != null)) {
                this.adapter.swapCursor(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            // Every item shares one click listener, which reads the item's tag to decide what to
            // do.
            itemView.setOnClickListener(itemClickListener);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while the fragment is busy or detached, or when the activity cannot
            // take a selection.
            if (isBusy()) return;
            if (Utils.isFragmentDetached(ImageSourceFragment.this)) return;
            if (!(getActivity() instanceof ImageSelector)) return;
            if (ImageSelector.CAMERA_URI.equals(v.getTag())) {
                // A second camera launch is not started while one is running.
                if (!((ImageSelector) getActivity()).isCameraLaunched()) {
                    ((ImageSelector) getActivity()).launchCamera();
                }
            } else if (v.getTag() instanceof Integer) {
                int position = (Integer) v.getTag();
                // The tag is -1 until the row's image is shown, and it must match the position
                // recorded at touch-down, so a row rebound under the finger is not selected.
                if (position != -1 && selectedPosition == position) {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    Uri uri = imageSource.getUri(cursor);
                    ((ImageSelector) getActivity()).onImageSelected(uri);
                    // Rebinds all rows so their checked frames reflect the new selection.
                    adapter.notifyDataSetChanged();
                    // The source decides whether other grids must hear about the change; only then
                    // is the URI notified.
                    if (imageSource.onSelectionChanged(ImageSourceFragment.this.getContext(), uri, ((ImageSelector) ImageSourceFragment.this.getActivity()).isSelected(uri))) {
                        ImageSourceFragment.notifySelectionChanged(ImageSourceFragment.this.getActivity().getContentResolver());
                    }
                }
            }
        }
    };

    private class ImageAdapter extends CursorRecyclerViewAdapter {
        private final ImageSource source;
        private final LayoutInflater inflater;
        private int thumbnailHeight;

        /**
         * thumbnailHeight is used for both sides of the photo thumbnails, giving square decodes.
         */
        private ImageAdapter(Context context, Cursor c, ImageSource source) {
            super(context, c);
            this.inflater = LayoutInflater.from(context);
            this.thumbnailHeight = context.getResources().getDimensionPixelSize(R.dimen.stckr_thumbnail_height);
            this.source = source;
        }

        public void updateForeground(View view, boolean isChecked) {
            if (view != null && view instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) view;
                // A FrameLayout gets the checked or unchecked frame selector as its foreground;
                // other view types are left untouched.
                frameLayout.setForeground(view.getResources().getDrawable(isChecked ? R.drawable.stckr_frame_photo_checked_selector : R.drawable.stckr_frame_photo_selector));
            }
        }

        @Override
        public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
            final View itemView = holder.itemView;
            // The cursor's position matches the adapter position, which the click handler compares
            // with selectedPosition.
            final int position = cursor.getPosition();
            // The position tag is set only once the image is shown; -1 disables clicks
            itemView.setTag(-1);
            final ImageView icon = ((ViewHolder) holder).icon;
            // Without an ImageSelector host nothing is drawn and the tag stays -1, so the row
            // cannot be clicked.
            if (icon == null || !(context instanceof ImageSelector)) return;
            // Sources that need it get the png_gallery_bgr background behind transparent images; 0
            // clears it on recycled rows.
            itemView.setBackgroundResource(source.needsTransparentBackground(context, cursor) ? R.drawable.png_gallery_bgr : 0);

            final Uri uri = source.getUri(cursor);

            // Cancels any load still pending for this recycled view, so an older image cannot land
            // in this row.
            Glide.clear(icon);

            // The camera tile is never shown as checked and is tagged with CAMERA_URI instead of a
            // position.
            if (ImageSelector.CAMERA_URI.equals(uri)) {
                updateForeground(itemView, false);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImageResource(R.drawable.stckr_ic_camera);
                itemView.setTag(ImageSelector.CAMERA_URI);
            } else {
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                updateForeground(itemView, ((ImageSelector) context).isSelected(uri));

                // Colour and pattern URIs are drawn as tiles with no network or disk load, and
                // their tag stays -1.
                if (UriHelper.isColorUri(uri) || UriHelper.isPatternsUri(uri)) {
                    try {
                        icon.setImageDrawable(TileDrawable.create(inflater.getContext(), uri, Layout.DEFAULT));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (UriHelper.isStickerUri(uri)) {
                    try {
                        Glide.with(ImageSourceFragment.this).load(UriHelper.getPreviewUri(context, uri)).into(icon);
                        // The sticker tag is set as soon as the load is started, without waiting
                        // for the preview to arrive.
                        itemView.setTag(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (uri == null) {
                        icon.setImageBitmap(null);
                    } else {
                        // Decoded at thumbnailHeight square, with no fade-in, and with an error
                        // drawable for images that fail to load.
                        Glide.with(ImageSourceFragment.this).load(uri).override(thumbnailHeight, thumbnailHeight)
                                .error(R.drawable.stckr_ic_image_corrupted)
                                .dontAnimate()
                                .listener(new RequestListener<Uri, GlideDrawable>() {
                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // The position tag is set only when the image is ready, so
                                        // clicks during loading are ignored.
                                        itemView.setTag(position);
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        // Centres the error drawable rather than cropping it;
                                        // returning false lets Glide set the error drawable.
                                        icon.setScaleType(ImageView.ScaleType.CENTER);
                                        return false;
                                    }
                                })
                                .into(icon);
                    }
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // The holder binds the icon view and click listener; bindCursor fills them per row.
            View view = inflater.inflate(R.layout.stckr_grid_photo_item, parent, false);
            return new ViewHolder(view);
        }
    }
}
