package amazon.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A side panel of a SidePanelLayout (the left or the right one).
 */
public class SidePanel extends FrameLayout {

    public SidePanel(Context context) {
        super(context);
    }
}
