/*
 * Shows the template catalogue and opens the page an intent asks for. The newIntent variants store
 * an id and a category-or-tab choice as extras; openTarget reads them on first creation and on
 * every new intent. It resets to the tabs page, then pushes a category page onto the back stack or
 * asks the tabs fragment to select a tab. The tabs row in the toolbar container is hidden while a
 * category page is on top and shown again when the back stack empties.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.utils.Utils;

/**
 * The template catalogue: the configured tabs (MainTabsFragment) as the default page, category
 * pages (ContentListFragment) opened from the tabs or from the side drawer.
 */
public class MainActivity extends ToolbarActivity implements Toolbar.OnMenuItemClickListener {
    public static final String TAG = Utils.getClassTag(MainActivity.class);
    private static final String EXTRA_IS_CATEGORY = "is_category";
    private static final String EXTRA_ID = "id";

    private boolean canPurchase;
    /**
     * Set while a tab is selected by the app rather than by the user (a target tab from the
     * intent), so MainTabsFragment does not report that selection.
     */
    public boolean suppressCategoryEvent;

    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Opens the category with this id when isCategory is true, otherwise the tab with this id.
     */
    public static Intent newIntent(Context context, boolean isCategory, int id) {
        Intent intent = newIntent(context);
        intent.putExtra(EXTRA_IS_CATEGORY, isCategory);
        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    public static Intent createIntent(Context context) {
        return newIntent(context);
    }

    public static Intent createIntent(Context context, boolean isCategory, int id) {
        return newIntent(context, isCategory, id);
    }

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity in the task instead of
     * stacking a new one on top.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = newIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent newDeepLinkIntent(Context context, boolean isCategory, int id) {
        Intent intent = newIntent(context, isCategory, id);
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    @Override
    protected int getDrawerLayoutRes() {
        return R.layout.main_drawer;
    }

    @Override
    protected int getContainerLayoutRes() {
        return R.layout.main_content_container;
    }

    @Override
    protected void setupToolbar() {
        setTitleRes(R.string.main_title);
        setSubtitleText(null);
        setMenuNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarMenuItemClickListener(this);
        // On recreation the fragment manager restores the pages itself, so the target is opened
        // only on first creation.
        if (savedInstanceState == null) {
            openTarget(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so it returns this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        openTarget(intent);
    }

    /**
     * An id of -1 means no id was given. For example, newIntent(ctx, true, 7) opens category 7
     * over the tabs; newIntent(ctx, false, 3) shows the tabs and selects tab 3; newIntent(ctx,
     * true, -1) falls to the second branch and shows only the tabs.
     */
    private void openTarget(Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, -1);
        if (intent.getBooleanExtra(EXTRA_IS_CATEGORY, false) && id != -1) {
            showDefaultPage();
            openCategory(id, ContentListFragment.createCategoryArgs(id, null));
        } else {
            showDefaultPage();
            if (id != -1) {
                // showDefaultPage's replace is committed asynchronously; running it now lets
                // findFragmentByTag see a newly added tabs fragment.
                getSupportFragmentManager().executePendingTransactions();
                Fragment tabs = getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
                if (tabs instanceof MainTabsFragment) {
                    // Set before the tab is selected so MainTabsFragment sees it during that
                    // selection; nothing in this class clears it.
                    suppressCategoryEvent = true;
                    ((MainTabsFragment) tabs).setTargetTabId(id);
                }
            }
        }
    }

    /**
     * Shows the tabs, dropping any category page above them.
     */
    public void showDefaultPage() {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with the inclusive flag pops every back-stack entry, so all category pages
        // go at once.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Replaces only when the tabs are not already showing, so an existing tabs fragment keeps
        // its state.
        if (!(fm.findFragmentById(R.id.content_frame) instanceof MainTabsFragment)) {
            fm.beginTransaction()
                    .replace(R.id.content_frame, MainTabsFragment.newInstance(), MainTabsFragment.TAG)
                    .commitAllowingStateLoss();
        }
        setToolbarContainerVisible(true);
    }

    public void openCategory(int categoryId, Bundle args) {
        ContentListFragment fragment = new ContentListFragment();
        fragment.setArguments(args);
        // Added to the back stack, so Back returns to the tabs; the entry's name carries the
        // category id.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, ContentListFragment.TAG)
                .addToBackStack(ContentListFragment.TAG + categoryId)
                .commitAllowingStateLoss();
        setToolbarContainerVisible(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed may finish the activity, hence the destroyed check. An empty back
        // stack means the tabs page is showing again, so its tabs row comes back.
        if (!Utils.isActivityDestroyed(this) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setToolbarContainerVisible(true);
        }
    }

    private void setToolbarContainerVisible(boolean visible) {
        // Looked up inside the toolbar container; the null check skips layouts with no tabs row.
        View tabs = getToolbarContainer().findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public View getToolbarContainer() {
        return findViewById(R.id.toolbar_container);
    }

    public FloatingActionButton getFab() {
        return (FloatingActionButton) findViewById(R.id.fab);
    }

    public void setCanPurchase(boolean canPurchase) {
        this.canPurchase = canPurchase;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the buy item is handled, and not once the activity is destroyed; any other click
        // returns false.
        if (item == null || item.getItemId() != R.id.buy || Utils.isActivityDestroyed(this)) {
            return false;
        }
        launchProVersion(this, "home", "actionbar_button");
        return true;
    }
}
