package net.mivorio.dev260045.app480537;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

/**
 * Base of the station screens. onCreate lays the screen out through the setContentView() hook
 * and, when isToolbarEnabled(), makes the layout's toolbar the action bar, with the up arrow when
 * isParentReachable(). Once the screen is created its toolbar colour goes to onToolbarSwatchReady,
 * and after every resume onDelayedAdLoad asks for the ad. Analytics is not rebuilt: the
 * ...ForAnalytics, isDetailActivity and getHandleCustomWindowColor hooks are declared for the
 * screens and nothing reads or reports them.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Handler() binds to the thread that creates the activity, the main thread, so posted
     * runnables run there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one goes up to; ParentChecker looks for them. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * color is the toolbar's colour, or -1 when it has none; titleColor is -1: the screen takes
     * its text colour from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById below; otherwise no toolbar is found and
        // the action bar is left alone.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // setSupportActionBar has just run, so getSupportActionBar is not null here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // The toolbar stays in the layout but takes no space.
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the screen's own onCreate, so the views it colours exist.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background is read; a gradient, an image or no background gives
            // -1.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad waits until the screen is shown.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so a load still queued never runs on a paused screen; the
        // next resume posts it again.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Empty here; a screen that shows ads overrides it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their menu with inflater and return this. They all pass false for
     * pruneByShowAsAction, which keeps every item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean pruneByShowAsAction) {
        // inflater and pruneByShowAsAction are not used here; only the base result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen that opened this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells a screen whether it has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names holds style (e.g. "material", in any
         * case) and names an activity of this app.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                // Only the class name is lower-cased, so style must be passed in lower case to
                // match. Locale.ROOT keeps the result the same in every device locale.
                if (className.toLowerCase(Locale.ROOT).contains(style)) {
                    try {
                        // Flags 0 because only the component's existence matters; a name not in
                        // this package throws and is skipped.
                        activity.getPackageManager().getActivityInfo(
                                new ComponentName(activity.getPackageName(), className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not in this app: look at the next name.
                    }
                }
            }
            return false;
        }
    }
}
