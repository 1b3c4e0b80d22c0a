/*
 * Base class for preference screens, following the same lifecycle flow as the map base. It chooses
 * a feed link key, runs createActivity, registers the observable and loads the menu on a
 * background task that stores the location and invalidates the options menu. Resuming fills a
 * missing key, handles the feed message and tracks the page view before resumeActivity runs. The
 * subclass supplies the create, pause and resume hooks.
 */
package ie.velvinor.lx.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.util.MenuBuilder;

public abstract class LXPreferencesActivity extends PreferenceActivity implements ILXActivity {
    protected final ActivityController activityController = ActivityController.createActivityController();
    /**
     * Static, so one flag is shared by all instances of this class, separate from the flags of the
     * other base classes.
     */
    public static boolean feedMessageShown = false;
    protected String pageViewValue = null;

    protected String activityName;
    protected String feedLinkKey;
    LXLocation lxLocation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = getClass().getSimpleName();
        setPageViewValue();

        // The feed manager's initial key is used only when the controller has no current title.
        if (activityController.getCurrentActivityTitle() == null) {
            try {
                feedLinkKey = LXFeedManager.getInstance(getApplicationContext()).getInitialFeedLinkKey();
            } catch (Exception e) {
                // A failure leaves feedLinkKey null, and onResume retries from the titles.
                e.printStackTrace();
            }
        } else {
            feedLinkKey = activityController.getCurrentActivityTitle();
            if (feedLinkKey == null) {
                feedLinkKey = ActivityController.getCurrentStoredActivityTitle(this);
            }
        }

        // Runs after activityName and pageViewValue are set, so the subclass can read them.
        createActivity(savedInstanceState);

        addGxObservable();
        // The menu data loads off the main thread, and lxLocation is null until onPostExecute
        // runs.
        AsyncTask<Void, Void, LXLocation> getMenuTask = new AsyncTask<Void, Void, LXLocation>() {

            @Override
            protected LXLocation doInBackground(Void... params) {
                return activityController.downLoadMenu(LXPreferencesActivity.this);
            }

            public void onPostExecute(LXLocation location) {
                // Assigned on the main thread; invalidating the menu makes onCreateOptionsMenu run
                // again with this location.
                lxLocation = location;
                invalidateOptionsMenu();
            }

        };
        getMenuTask.execute();
    }

    protected void onResume() {
        super.onResume();
        // Only a key left null by onCreate is replaced here.
        if (feedLinkKey == null) {
            feedLinkKey = activityController.getCurrentActivityTitle();
            if (feedLinkKey == null) {
                feedLinkKey = ActivityController.getCurrentStoredActivityTitle(this);
            }
        }
        try {
            activityController.handleFeedMessage(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No tracking call is made when the subclass set no page view value.
        if (pageViewValue != null) {
            activityController.trackPageView(pageViewValue, getApplicationContext());
        }
        resumeActivity();
    }

    protected void onPause() {
        super.onPause();
        pauseActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the registration made in onCreate before destroyActivity runs.
        removeGxObservable();
        destroyActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // lxLocation may still be null here if the download has not finished.
        activityController.createOptionsMenu(lxLocation, this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true even if optionsItemSelected reports the item as unhandled.
        this.optionsItemSelected(item);
        return true;
    }

    @Override
    public void setFeedLinkKey(String newFeedLinkKey) {
        feedLinkKey = newFeedLinkKey;
    }

    @Override
    public void recreateOptionsMenu(MenuBuilder menuBuilder) {
        // Clears the builder's items and refills its menu with the current lxLocation; a null
        // builder does nothing.
        if (menuBuilder != null) {
            menuBuilder.clear();
            onCreateOptionsMenu(menuBuilder.menu);
        }
    }

    /**
     * Called from onCreate after the feed link key is chosen.
     */
    @Override
    public abstract void createActivity(Bundle savedInstanceState);

    @Override
    public abstract void pauseActivity();

    @Override
    public abstract void resumeActivity();
}
