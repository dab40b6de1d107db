/*
 * Shows the album list in a full-width popup anchored at the bottom of anchorView and reports
 * choices through Callback. The constructor builds the RecyclerView, its adapter and the
 * PopupWindow at once. Rows come from a Cursor delivered to this object as LoaderCallbacks for
 * loader id 48001, so that loader must be started with this object as its callbacks. showAtHeight
 * opens the popup only when the adapter has rows, and dismiss closes it without notifying the
 * callback and gives the adapter a null cursor.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.controls.recycler.LinearDividerDecoration;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.stickers.utils.Utils;

public class AlbumPicker implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface Callback {
        void onPopupVisibilityChanged(boolean showing);

        void onAlbumSelected(String albumName, int albumId);

        void onAllAlbumsSelected();
    }

    private Context context;
    private final ViewGroup anchorView;
    private PopupWindow popupWindow;
    private PhotoChooserAlbumAdapter adapter;
    private PopupWindow.OnDismissListener dismissListener;
    private final Callback callback;

    public AlbumPicker(Context context, ViewGroup anchorView, Callback callback) {
        this.context = context;
        this.anchorView = anchorView;
        this.callback = callback;
        setupPopup();
    }

    private View createAlbumList(ViewGroup parent) {
        RecyclerView albumList = (RecyclerView) LayoutInflater.from(context)
                .inflate(R.layout.photo_chooser_album_list, parent, false);
        albumList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        Drawable divider = ContextCompat.getDrawable(context, R.drawable.photo_chooser_album_list_divider);
        albumList.addItemDecoration(new LinearDividerDecoration(LinearLayoutManager.VERTICAL, divider));
        adapter = new PhotoChooserAlbumAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                // A click on a row that is being removed or not yet laid out has NO_POSITION and
                // is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Cursor cursor = adapter.getCursor(position);
                if (cursor != null && !cursor.isClosed()) {
                    // The special row from AlbumCursorLoader means all albums; other rows give the
                    // name from column 1 and the id from column 2.
                    if (AlbumCursorLoader.isSpecialItem(cursor)) {
                        callback.onAllAlbumsSelected();
                    } else {
                        String albumName = cursor.getString(1);
                        int albumId = cursor.getInt(2);
                        // The MAGIC_ALL_NAME marker is passed on as a null name.
                        String albumDisplayName = "MAGIC_ALL_NAME".equals(albumName) ? null : albumName;
                        callback.onAlbumSelected(albumDisplayName, albumId);
                    }
                    // Closes only after a choice was delivered, which also triggers
                    // dismissListener; a closed or null cursor leaves the popup open.
                    popupWindow.dismiss();
                }
            }
        });
        albumList.setAdapter(adapter);
        return albumList;
    }

    private void setupPopup() {
        View albumList = createAlbumList(anchorView);
        // set width match_parent to fit screen width
        popupWindow = new PopupWindow(albumList, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background is set together with focusable true because, on older platform versions,
        // PopupWindow needs one to close on outside touches and the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.expandable_animation);
        // Kept in a field so dismiss can remove it and restore it.
        dismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onPopupVisibilityChanged(false);
            }
        };
        popupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * Height is applied on each show. Does nothing when the popup is missing or already showing;
     * an empty list shows a toast instead of the popup.
     */
    public void showAtHeight(int height) {
        if (popupWindow == null || popupWindow.isShowing()) {
            return;
        }
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                Utils.showResToastIfNew(this.context, R.string.photo_chooser_album_empty, Toast.LENGTH_SHORT);
            } else {
                popupWindow.setHeight(height);
                popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
                callback.onPopupVisibilityChanged(true);
            }
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Unlike a close from a row click or an outside touch, this path does not report
     * onPopupVisibilityChanged(false): the listener is removed for this one dismiss and then put
     * back. The adapter's cursor is cleared even when the popup was not showing.
     */
    public void dismiss() {
        if (isShowing()) {
            // don't notify the callback
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
            popupWindow.setOnDismissListener(dismissListener);
        }
        if(adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 48001 is handled; any other id returns null.
        if (id == 48001) {
            return new AlbumCursorLoader(context);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Closed cursors and results from other loaders are ignored; errors while swapping are
        // printed, not thrown.
        if (loader != null && loader.getId() == 48001 &&
                cursor != null && !cursor.isClosed() && adapter != null) {
            try {
                adapter.swapCursor(cursor);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader != null && loader.getId() == 48001 && adapter != null) {
            try {
                adapter.swapCursor(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty or null names and the MAGIC_ALL_NAME marker map to the localized all-albums label; any
     * other name passes through unchanged.
     */
    public static String getDisplayName(Context context, String name) {
        return TextUtils.isEmpty(name) || "MAGIC_ALL_NAME".equals(name)? context.getString(R.string.photo_chooser_all) : name;
    }

    /**
     * Same mapping with a fixed English "All", for callers without a Context.
     */
    public static String getDisplayName(String name) {
        return TextUtils.isEmpty(name) || "MAGIC_ALL_NAME".equals(name)? "All" : name;
    }
}
