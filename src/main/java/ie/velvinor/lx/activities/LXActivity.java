/*
 * Base class for the plain LX activities. onCreate records a page-view path and resolves the feed
 * link key, then lets the subclass build its content and registers with the shared
 * ActivityController. It also fetches the menu location in the background and invalidates the
 * options menu when the location arrives. Each resume fills a missing key, offers the feed
 * message, tracks the page view and calls the subclass hook, and destroy unregisters the activity.
 * Menu creation and selection go through the controller, and selections are handed to the
 * subclass's optionsItemSelected.
 */
package ie.velvinor.lx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.util.MenuBuilder;

public abstract class LXActivity extends Activity implements ILXActivity {

    /**
     * Each activity has its own controller instance, but the registries it uses are static and
     * shared.
     */
    protected final ActivityController activityController = ActivityController.createActivityController();
    protected String activityName;
    protected String feedLinkKey;
    protected LXLocation lxLocation;
    /**
     * Static, so once a feed message is acknowledged, no LXActivity offers it again while this
     * class stays loaded.
     */
    public static boolean feedMessageShown = false;
    /**
     * Set by setPageViewValue; leaving it null skips tracking on resume.
     */
    protected String pageViewValue = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = getClass().getSimpleName();

        setPageViewValue();

        // No current title means no menu selection since the last reload, so the feed's initial
        // key is used; if that lookup fails, the key stays null for onResume to fill.
        if(activityController.getCurrentActivityTitle() == null) {
            try {
                feedLinkKey = LXFeedManager.getInstance(getApplicationContext()).getInitialFeedLinkKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            feedLinkKey = activityController.getCurrentActivityTitle();

            if (feedLinkKey == null) {
                feedLinkKey = activityController.getCurrentStoredActivityTitle(this);
            }
        }

        // create and add main content view
        createActivity(savedInstanceState);

        // Registration comes after createActivity, so a reset triggered through the controller
        // finds the content already set up.
        addGxObservable();

        // The menu location loads in the background. Until it arrives lxLocation is null, and a
        // menu created meanwhile uses the XML fallback.
        new AsyncTask<Void, Void, LXLocation>() {
            @Override
            protected LXLocation doInBackground(Void... params) {
                return activityController.downLoadMenu(LXActivity.this);
            }

            public void onPostExecute(LXLocation result) {
                lxLocation = result;
                invalidateOptionsMenu();
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key can still be null after a failed lookup in onCreate; the static title is tried
        // first, then shared preferences.
        if(feedLinkKey == null) {
            feedLinkKey = activityController.getCurrentActivityTitle();

            if(feedLinkKey == null) {
                feedLinkKey = activityController.getCurrentStoredActivityTitle(this);
            }
        }

        try {
            // A failure while showing the feed message is only logged and does not stop the rest
            // of the resume.
            activityController.handleFeedMessage(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(pageViewValue != null) {
            activityController.trackPageView(pageViewValue, getApplicationContext());
        }
        resumeActivity();

    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeGxObservable();
        destroyActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	// While lxLocation is null the controller inflates the XML menu; invalidateOptionsMenu
    	// after the download makes this run again with the feed tabs.
    	activityController.createOptionsMenu(lxLocation, this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Starts the new intent and finishes this instance.
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // The subclass result is ignored, so every selection is reported as handled.
        optionsItemSelected(menuItem);

        return true;
    }

    @Override
    public void setFeedLinkKey(final String feedLinkKey) {

        this.feedLinkKey = feedLinkKey;
    }

    @Override
    public void recreateOptionsMenu(final MenuBuilder menuBuilder) {

        if (menuBuilder != null) {
            // Old items are cleared at once, and the menu stays empty until the download
            // completes.
            menuBuilder.clear();
        }

        new AsyncTask<Void, Void, LXLocation>() {
            @Override
            protected LXLocation doInBackground(Void... params) {
                return activityController.downLoadMenu(LXActivity.this);
            }

            public void onPostExecute(LXLocation result) {
                lxLocation = result;

                // Rebuilt on the UI thread once the location has arrived; without a builder
                // there is no menu to rebuild.
                if (menuBuilder != null) {
                    // Rebuilding through onCreateOptionsMenu also records a new builder for this
                    // class in the controller.
                    onCreateOptionsMenu(menuBuilder.menu);
                }
            }
        }.execute();
    }

    /**
     * Function to Create UI component and set window features
     *
     * @param {@link android.os.Bundle}
     */
    @Override
    public abstract void createActivity(Bundle savedInstanceState);

    /**
     * This method will be invoked in onResume
     */
    @Override
    public abstract void resumeActivity();

    /**
     * This method will be invoked in onPause
     */
    @Override
    public abstract void pauseActivity();

}
