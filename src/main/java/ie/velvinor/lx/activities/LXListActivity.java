/*
 * ListActivity counterpart of LXActivity, with the same lifecycle. The feed link key is resolved
 * on create and again on resume if it is missing. The subclass builds its content, the activity
 * registers with the shared controller, and the menu location downloads in the background before
 * the options menu is invalidated. It differs in keeping the feed link key private behind a getter
 * and in rebuilding menus at once from the location it already holds.
 */
package ie.velvinor.lx.activities;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.util.MenuBuilder;

public abstract class LXListActivity extends ListActivity implements ILXActivity {

    protected final ActivityController activityController = ActivityController.createActivityController();

    /**
     * Subclasses read this through getFeedLinkKey; the controller writes it through setFeedLinkKey
     * before a reset.
     */
    private String feedLinkKey;

    protected String activityName;
    /**
     * Set together with LXActivity's flag when a feed message is acknowledged, but
     * handleFeedMessage tests LXActivity's flag.
     */
    public static boolean feedMessageShown = false;
    protected String pageViewValue = null;

    /**
     * Package-private; null until the background download finishes, and also when the download
     * fails.
     */
    LXLocation lxLocation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setPageViewValue();

        activityName = getClass().getSimpleName();

        // Same resolution as LXActivity: the feed's initial key when no title has been chosen,
        // otherwise the current title.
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

        // Registered after content creation, so a controller reset finds the list already set up.
        addGxObservable();

        // Until this completes, lxLocation is null and menus use the XML fallback.
        new AsyncTask<Void, Void, LXLocation>() {
            @Override
            protected LXLocation doInBackground(Void... params) {
                return activityController.downLoadMenu(LXListActivity.this);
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
        // Fills a key left null by onCreate, first from the static title, then from shared
        // preferences.
        if(feedLinkKey == null) {
            feedLinkKey = activityController.getCurrentActivityTitle();

            if(feedLinkKey == null) {
                feedLinkKey = activityController.getCurrentStoredActivityTitle(this);
            }
        }
        try {
            // A failure while showing the feed message is only logged.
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
    	
    	// While lxLocation is null the XML menu is used; the invalidate after the download
    	// rebuilds the menu with feed tabs.
    	activityController.createOptionsMenu(lxLocation, this, menu);
        return true;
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
    
    public String getFeedLinkKey() {
    	return feedLinkKey;
    }

    @Override
    public void recreateOptionsMenu(final MenuBuilder menuBuilder) {

        // Unlike LXActivity, nothing is downloaded here: the menu is rebuilt at once from the
        // lxLocation already held, and nothing happens without a builder.
        if (menuBuilder != null) {
            menuBuilder.clear();

            onCreateOptionsMenu(menuBuilder.menu);
        }
    }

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


    /**
     * Function to create UI component and set window features
     *
     * @param savedInstanceState
     */
    @Override
    public abstract void createActivity(Bundle savedInstanceState);
}
