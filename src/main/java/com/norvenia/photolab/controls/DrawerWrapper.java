/*
 * Puts a small abstract interface over a DrawerLayout so screens can open, close and toggle a side
 * drawer without handling DrawerLayout and ActionBarDrawerToggle themselves. createForWindow finds
 * the side_panel view and returns the only implementation, DefaultDrawer, or null when the window
 * has none. setup stores the drawer content view and creates the toggle. Until it runs, open and
 * close do nothing, and syncState and setIndicator are skipped.
 */
package com.norvenia.photolab.controls;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norvenia.emoselfie.R;

public abstract class DrawerWrapper {

    private static class DefaultDrawer extends DrawerWrapper {
        private final DrawerLayout drawerLayout;
        private ActionBarDrawerToggle toggle;
        private View drawerContent;

        public DefaultDrawer(DrawerLayout drawerLayout) {
            this.drawerLayout = drawerLayout;
        }

        @Override
        public void inflateContent(Context context, int resId) {
            // Inflated against the DrawerLayout only for its layout params, then added through
            // addContent.
            addContent(context, LayoutInflater.from(context).inflate(resId, drawerLayout, false));
        }

        /**
         * Inserted at index 0, the first child, which DrawerLayout treats as the main content
         * behind the drawers.
         */
        public void addContent(Context context, View view) {
            drawerLayout.addView(
                    view,
                    0,
                    new DrawerLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
            );
        }

        @Override
        public void setup(
                Activity activity,
                Toolbar toolbarToSetup,
                View drawerContent,
                int openDrawerRes,
                int closeDrawerRes,
                final DrawerListener listener) {
            this.drawerContent = drawerContent;
            // The onDrawerClosed(View) and onDrawerOpened(View) overrides forward to the listener's
            // onDrawerClosed and onDrawerOpened.
            toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbarToSetup, openDrawerRes, closeDrawerRes) {
                @Override
                public void onDrawerClosed(View arg0) {
                    listener.onDrawerClosed();
                }

                @Override
                public void onDrawerOpened(View arg0) {
                    listener.onDrawerOpened();
                }
            };
            // With the drawer indicator off, the toolbar shows the home-as-up indicator, which
            // setIndicator can replace.
            toggle.setDrawerIndicatorEnabled(false);
            // Registering the toggle is what lets the overridden open and close callbacks reach
            // the listener.
            drawerLayout.addDrawerListener(toggle);
        }

        @Override
        public boolean isOpen() {
            // Checks the content view stored by setup.
            return drawerLayout.isDrawerOpen(drawerContent);
        }

        @Override
        public void close() {
            if (drawerContent != null) {
                drawerLayout.closeDrawer(drawerContent);
            }
        }

        @Override
        public void open() {
            if (drawerContent != null) {
                drawerLayout.openDrawer(drawerContent);
            }
        }

        @Override
        public void syncState() {
            if (toggle != null) {
                toggle.syncState();
            }
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMillis) {
            drawerLayout.postDelayed(runnable, delayMillis);
        }

        @Override
        public void setIndicator(int indicatorRes) {
            if (toggle != null) {
                toggle.setHomeAsUpIndicator(indicatorRes);
            }
        }

    }

    public static DrawerWrapper createForWindow(Window window) {
        View sidePanel = window.findViewById(R.id.side_panel);
        // Returns null when the layout has no side_panel view; that view must be a DrawerLayout,
        // or the cast throws ClassCastException.
        return sidePanel != null? new DefaultDrawer((DrawerLayout) sidePanel) : null;
    }

    public abstract void inflateContent(Context context, int resId);

    public abstract void setup(
            Activity activity,
            Toolbar toolbarToSetup,
            View drawerContent,
            int openDrawerRes,
            int closeDrawerRes,
            final DrawerListener listener);

    public abstract boolean isOpen();

    public abstract void close();

    public abstract void open();

    public abstract void syncState();

    public abstract void postDelayed(Runnable runnable, long delayMillis);

    public abstract void setIndicator(int indicatorRes);

    /**
     * Built only from isOpen, open and close, so it works for any subclass.
     */
    public void toggle() {
        if (isOpen()) {
            close();
        } else {
            open();
        }
    }

    public interface DrawerListener {
        void onDrawerOpened();

        void onDrawerClosed();
    }

}
