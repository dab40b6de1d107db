/*
 * Runs an ActionMode on an existing Toolbar instead of a system action bar. The constructor takes
 * over the toolbar's menu and item clicks, clears its title, navigation icon and logo, styles the
 * back button and title view if the toolbar holds them, shows it and calls onCreateActionMode.
 * Menu clicks go to the callback, and finish hides the toolbar and calls onDestroyActionMode at
 * most once. Subtitle and custom view setters do nothing, and getCustomView returns null.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.AssetTypefaceManager;

public class ToolbarActionMode extends ActionMode {
    private Context context;
    private Callback callback;
    private Toolbar toolbar;
    private Menu menu;
    private boolean interactive;
    private boolean finished;
    private TextView titleView;
    private ImageButton backButton;

    public ToolbarActionMode(final Context context, final Toolbar acToolbar, final Callback callback, final boolean interactive) {
        this.context = context;
        this.toolbar = acToolbar;
        this.callback = callback;
        // The mode's menu is the toolbar's own, so items the callback adds show directly on the
        // toolbar.
        this.menu = this.toolbar.getMenu();
        this.interactive = interactive;
        this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                return ToolbarActionMode.this.callback.onActionItemClicked(ToolbarActionMode.this, item);
            }
        });
        this.toolbar.setNavigationIcon(null);
        this.toolbar.setTitle(null);
        this.toolbar.setSubtitle(null);
        this.toolbar.setLogo(null);
        // The back button and title view are optional children found by id; when absent their
        // setup is skipped.
        backButton = (ImageButton) this.toolbar.findViewById(android.R.id.button1);
        if(backButton != null) {
            backButton.setBackgroundResource(R.drawable.default_borderless_selector);
            backButton.setImageResource(R.drawable.ic_back_grey);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back button ends the mode the same way a direct finish call does.
                    ToolbarActionMode.this.finish();
                }
            });
        }
        titleView = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
        if(titleView != null) {
            titleView.setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.about_text, null));
            titleView.setTypeface(AssetTypefaceManager.getRobotoMedium(this.context));
        }
        this.toolbar.setVisibility(View.VISIBLE);
        // Called last, after the toolbar is set up and visible; its return value is ignored.
        this.callback.onCreateActionMode(this, this.menu);
    }

    @Override
    public void setTitle(final CharSequence title) {
        // Text goes only to the custom title view; the Toolbar's own title, which getTitle reads,
        // stays as the constructor cleared it.
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setSubtitle(final CharSequence subtitle) {

    }

    @Override
    public void setTitle(final int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public void setSubtitle(final int resId) {
        setSubtitle(context.getString(resId));
    }

    @Override
    public void setCustomView(final View view) {

    }

    @Override
    public void invalidate() {
        // Reruns onPrepareActionMode on the same menu.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public void finish() {
        // The flag keeps a second finish, such as a back click after a direct call, from hiding
        // again or repeating onDestroyActionMode.
        if(!finished) {
            finished = true;
            toolbar.setVisibility(View.GONE);
            toolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            callback.onDestroyActionMode(this);
        }
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public CharSequence getTitle() {
        return toolbar.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return toolbar.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call, using the toolbar's context.
        return new SupportMenuInflater(toolbar.getContext());
    }
}
