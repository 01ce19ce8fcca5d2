package com.ralteza.custom.charlysfunradio;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, puts the toolbar up as the action
 * bar with its title, and gives the toolbar's colors to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen can navigate up to a parent screen.
     */
    public static class NavigationHelper {
        /**
         * True when the activity's class list names a screen before this one.
         */
        boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            String[] classNames = activity.getParentClassNamesArray();
            return (classNames.length > 0) && !classNames[0].equals(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout, which holds a Toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created, with the toolbar's color and -1 for the control color,
     * which the screen then takes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int titleColor, int colorControlNormal) {
    }

    /**
     * The ad hook: an ad service calls it once its ad may load. This build has none (see
     * stubs/java/.../ContentHelper.java).
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if ((actionBar != null) && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary, -1), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The menu a screen has inflated is shown as it is; the app adds no common items to it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
