package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's layout (setContentView hook), its toolbar as the action
 * bar, Up to the parent screen, the toolbar colours (onToolbarSwatchReady) and one delayed ad
 * load after the first resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private boolean adLoadPosted;

    /** Tells whether a screen's parent (the first name of getParentClassNamesArray) can be started. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        // themeName is the theme family the parent was built for; all screens share one family.
        public boolean isReachable(Activity a, String themeName) {
            return a instanceof AndromoActivity && ((AndromoActivity) a).parentIntent() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; onCreate calls it right after super.onCreate. */
    protected abstract void setContentView();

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
        return false;
    }

    /** Called once the toolbar colours are known; -1 means no swatch (there is no palette). */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has built its views by now.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Called by the screens at the end of their onCreateOptionsMenu; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = parentIntent();
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // An intent for the first parent screen that this package can start, or null.
    private Intent parentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                Intent intent = new Intent().setClassName(this, name);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }
}
