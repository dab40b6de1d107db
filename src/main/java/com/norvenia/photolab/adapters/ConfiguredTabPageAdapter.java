package com.norvenia.photolab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.config.LocalizedString;

/**
 * Pages of the configured tabs, one row of the tabs table each (_id, title, legacy_id, type).
 * Each page is the fragment that Tab builds for the tab's screen type.
 */
public class ConfiguredTabPageAdapter extends CursorFragmentPagerAdapter {

    public ConfiguredTabPageAdapter(Context context, FragmentManager fm) {
        super(context, fm, null);
    }

    public void setCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public Fragment createFragment(Context context, Cursor cursor) {
        return Tab.createFragment(context,
                cursor.getInt(idColumn),
                cursor.getInt(cursor.getColumnIndexOrThrow("type")),
                cursor.getString(cursor.getColumnIndexOrThrow("legacy_id")));
    }

    /**
     * The tab's id, under which the pager also registers its page.
     */
    public long getTabId(int position) {
        return getItemId(position);
    }

    /**
     * The screen type of the tab at the position, or defaultType when there is no such tab.
     */
    public int getTabType(int position, int defaultType) {
        Cursor c = moveCursorTo(position);
        if (c == null || c.isBeforeFirst() || c.isAfterLast()) {
            return defaultType;
        }
        return c.getInt(c.getColumnIndexOrThrow("type"));
    }

    public String getTabName(int position) {
        Cursor c = moveCursorTo(position);
        if (c == null || c.isBeforeFirst() || c.isAfterLast()) {
            return null;
        }
        return LocalizedString.getLocalized(context, c.getString(c.getColumnIndexOrThrow("title")));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTabName(position);
    }
}
