package com.Zenrilin.newsongs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Subclasses give their layout through setContentView() and answer the
 * hooks below; the base sets up the action bar and hands the toolbar colours on once the screen
 * is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme family the app runs with.
     */
    public static class ThemeHelper {
        /**
         * True when the name of the app's theme contains the given family name.
         */
        public boolean usesTheme(Context context, String family) {
            int themeResId = context.getApplicationInfo().theme;
            return themeResId != 0 && context.getResources().getResourceEntryName(themeResId)
                    .toLowerCase().contains(family.toLowerCase());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the screen's layout. Called from onCreate before the subclass builds on it.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has built the screen by now, so the toolbar colours can be applied.
     * A status bar colour of -1 lets the subclass take its colours from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
    }

    /**
     * Called by subclasses once they have filled the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hook for a content ad that loads after the screen; the ad stand-in shows none.
     */
    public void onDelayedAdLoad() {
    }
}
