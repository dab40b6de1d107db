/*
 * A FrameLayout subclass whose constructors only pass their arguments to FrameLayout, while every
 * other member does nothing or returns a fixed null or false. Focus requests, key events and
 * transparent-region queries all report false, the panel and view getters return null, and the
 * setters store nothing, so getClipToPanel stays false whatever setClipToPanel receives.
 */
package amazon.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

public class SidePanelLayout extends FrameLayout {

    public SidePanelLayout(Context context) {
        super(context);
    }

    public SidePanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SidePanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public SidePanel getLeftPanel() {
        return null;
    }

    public SidePanel getRightPanel() {
        return null;
    }

    public View getMainContent() {
        return null;
    }

    public void setMainContent(View view) {
    }

    public void setClipToPanel(boolean clipToPanel) {
    }

    public boolean getClipToPanel() {
        return false;
    }

    public View getCurrentView() {
        return null;
    }

    /**
     * Returns false without calling super, so key events are not passed on to child views and are
     * reported as unhandled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return false;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    }
}
