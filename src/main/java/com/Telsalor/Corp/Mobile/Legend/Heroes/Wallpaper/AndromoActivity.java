/*
 * Gives every gallery screen one onCreate order: apply an optional theme overlay, let the
 * framework create the activity, have the subclass set its content, and only then read the action
 * bar to show Up. Subclasses answer the abstract questions (toolbar on, parent reachable, detail
 * screen, parent class names), and this base uses the answers to decide each step. Pressing Up
 * starts the first named parent with CLEAR_TOP and finishes this screen.
 */
package com.Telsalor.Corp.Mobile.Legend.Heroes.Wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the gallery screens: applies the detail style, sets the content and the action bar, and
 * takes Up to the first parent class.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int overridesResId = getDetailOverridesResId();
        // Zero means no overlay. The style is applied before super.onCreate and setContentView, so
        // views inflated afterwards get the overridden attributes.
        if (overridesResId != 0) {
            getTheme().applyStyle(overridesResId, true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar and no toolbar was set, so
        // the null check sits beside isToolbarEnabled.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP closes the activities above an existing instance of the parent in this
            // task, instead of stacking a new copy over this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // Returning true marks the Up press as handled, so the superclass does not act on it
            // as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    // No screen has a background image, so a detail screen gets the unpinned style without one.
    protected int getDetailOverridesResId() {
        return isDetailActivity() ? R.style.DetailOverrides_UnpinnedNoImage : 0;
    }

    // Called when an ad arrives late, so the screen can load its banner again.
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    public static class ThemeHelper {
        // Whether the app's theme, as named by R.string.app_theme, is the given one.
        public boolean isTheme(Context context, String themeName) {
            // themeName must not be null, and the match is exact and case-sensitive.
            return themeName.equals(context.getString(R.string.app_theme));
        }
    }
}
