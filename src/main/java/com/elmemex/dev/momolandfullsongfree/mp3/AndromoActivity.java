package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout and title, shows ads unless the screen's ad
 * gate is closed, and adds an options-menu entry for each other screen of
 * R.array.activity_000_classes (through the screen's PlaylistAdapter.ActivityClassesProvider).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Ad gates by id; the only gate this app has, "none", is always open. */
    public static class AdGate {
        public AdGate() {
        }

        /** True when the gate is closed. */
        public boolean isBlocked(Activity activity, String gateId) {
            // Only the exact id "none" opens the gate; any other id, null included, counts as
            // closed.
            return !"none".equals(gateId);
        }
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    /** Called once the screen's views exist; -1 = no theme colour. */
    protected void onThemeColorsResolved(int backgroundThemeColor, int foregroundThemeColor) {
    }

    public void refreshAdLayout() {
    }

    /** True = ads are gated off for this screen. */
    protected boolean checkAdGate() {
        // By default no screen gates ads off, so onPostCreate always calls refreshAdLayout unless
        // a subclass overrides this.
        return false;
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set inside onCreate, before a subclass's code after super.onCreate runs,
        // so its findViewById calls find the views.
        setContentLayout();
        setTitle(getActivityTitle());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the whole onCreate chain, so the views exist here; both colours
        // are always -1.
        onThemeColorsResolved(-1, -1);
        if (!checkAdGate()) {
            refreshAdLayout();
        }
    }

    /** Adds one entry per other screen, labelled as the manifest labels it. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        if (this instanceof PlaylistAdapter.ActivityClassesProvider) {
            PackageManager pm = getPackageManager();
            for (String className : ((PlaylistAdapter.ActivityClassesProvider) this).getActivityClasses()) {
                // The current screen is skipped, so the menu never offers itself.
                if (className.equals(getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(this, className);
                CharSequence label;
                try {
                    label = pm.getActivityInfo(component, 0).loadLabel(pm);
                } catch (PackageManager.NameNotFoundException e) {
                    // A class name that the package manager cannot resolve is left out rather than
                    // failing the whole menu.
                    continue;
                }
                menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, label)
                        .setIntent(new Intent().setComponent(component));
            }
        }
        // True even with no entries added, so the menu is still shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items carrying an intent, such as the screen entries, start it; all others go to the
        // default handling.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
