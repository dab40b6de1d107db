/*
 * Adapts a database Cursor to a ViewPager of fragments, one page per row, using each row's _ID as
 * the page identity. getItem positions the cursor and passes it to the subclass's createFragment.
 * instantiateItem records which row id each page object belongs to, and updatePositionMap maps row
 * ids to current row positions. Together these let getItemPosition keep, move or drop existing
 * pages after swapCursor. A null cursor makes the adapter invalid and empty.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class CursorFragmentPagerAdapter extends FragmentPagerAdapter {

    protected boolean valid;
    protected Cursor cursor;
    protected Context context;
    protected int idColumn;

    /**
     * Maps each page object to the _ID of the row it was created for; entries are added in
     * instantiateItem and removed in destroyItem.
     */
    protected HashMap<Object, Integer> objectIds;
    /**
     * Maps row _ID to row position for the current cursor. It stays null until updatePositionMap
     * runs, which initialize does not call, so until then getItemPosition answers POSITION_NONE.
     */
    protected SparseIntArray positionMap;

    private DataSetObserver observer;

    public abstract Fragment createFragment(Context context, Cursor cursor);

    public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        initialize(context, cursor);
    }

    void initialize(Context context, Cursor c) {
        objectIds = new HashMap<Object, Integer>();
        boolean cursorPresent = c != null;
        cursor = c;
        valid = cursorPresent;
        this.context = context;
        // getColumnIndexOrThrow throws if the cursor has no _ID column.
        idColumn = cursorPresent ? c.getColumnIndexOrThrow(BaseColumns._ID) : -1;
    }

    public Cursor moveCursorTo(int position) {
        if (valid) {
            cursor.moveToPosition(position);
            return cursor;
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        Integer id = objectIds.get(object);
        // POSITION_NONE tells the pager to drop the page, so a page whose row is missing from the
        // new cursor is removed.
        return id != null && positionMap != null ? positionMap.get(id, POSITION_NONE) : POSITION_NONE;
    }

    public void updatePositionMap() {
        positionMap = null;
        if (valid) {
            int count = cursor.getCount();
            positionMap = new SparseIntArray(count);
            // Rewinding to before the first row makes the first moveToNext land on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idColumn);
                int position = cursor.getPosition();
                positionMap.append(id, position);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (valid) {
            cursor.moveToPosition(position);
            return createFragment(context, cursor);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        objectIds.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!valid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        int id = cursor.getInt(idColumn);
        Object object = super.instantiateItem(container, position);
        objectIds.put(object, id);
        return object;
    }

    @Override
    public int getCount() {
        return valid ? cursor.getCount() : 0;
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  The returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if the cursor did not change.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            idColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            valid = true;
        } else {
            idColumn = -1;
            valid = false;
        }
        // The map is rebuilt before notifying, so the getItemPosition calls made during the
        // refresh see the new cursor's positions.
        updatePositionMap();
        // notify the observers about the new cursor
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter uses this id to name its fragments, so a reused fragment follows
        // the row _ID rather than the position.
        return valid && cursor.moveToPosition(position) ? cursor.getInt(idColumn) : super.getItemId(position);
    }
}
