/*
 * Base activity that passes the saved state through Utils.setClassLoaders before restoring it,
 * records the display size, reports start and stop to AnalyticsHelper and keeps a paused flag
 * across onPause and onResume. Because the three menu callbacks return false, no framework options
 * menu is shown unless a subclass overrides them.
 */
package com.norvenia.stickers.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.Utils;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean paused = false;

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate gets the bundle returned by Utils.setClassLoaders for this intent and
        // saved state, not savedInstanceState itself.
        super.onCreate(Utils.setClassLoaders(this, getIntent(), savedInstanceState));
        DisplayDimension.updateDisplaySize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsHelper.trackActivityStop(this);
        super.onStop();
    }

    @Override
    @Deprecated
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

}
