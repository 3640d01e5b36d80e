package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, then installs the
 * Toolbar R.id.toolbar as the action bar, with an Up arrow when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private boolean delayedAdLoadDone;

    /** Sets the screen's content view; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so its views exist when onToolbarSwatchReady sees them.
     * The toolbar's background colour is passed as the title colour (-1 when it is not a plain
     * colour), and -1 as the status colour, which tells the screen to take it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /** Called once the toolbar is set up, with the colours the screen may adopt. */
    protected void onToolbarSwatchReady(int titleColor, int statusColor) {
    }

    /** Calls onDelayedAdLoad once, after the first resume. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!delayedAdLoadDone) {
            delayedAdLoadDone = true;
            onDelayedAdLoad();
        }
    }

    /** Hook for loading ads once the screen is showing; screens with an ad slot fill it here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes a screen's menu, which the screen has already inflated with inflater. The screens
     * pass false for the flag, and it changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the parent screen the NavigationHelper finds. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = NavigationHelper.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        /**
         * True when the activity's parent names list holds a class other than its own. The check
         * is the same for every navigation style.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                        return name;
                    }
                }
            }
            return null;
        }
    }
}
