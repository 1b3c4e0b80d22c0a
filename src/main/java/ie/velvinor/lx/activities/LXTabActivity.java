/*
 * Base class for tab host screens that shares the lifecycle flow of the other base classes but has
 * no menu download. onCreate picks a feed link key, runs createActivity and registers the
 * observable. onResume fills a missing key, handles the feed message and tracks the page view
 * before resumeActivity. onDestroy removes the observable before destroyActivity.
 */
package ie.velvinor.lx.activities;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.util.MenuBuilder;

@SuppressWarnings("deprecation")
public abstract class LXTabActivity extends TabActivity implements ILXActivity {
    protected final ActivityController activityController = ActivityController.createActivityController();
    /**
     * Static, so it is shared by every instance of this class.
     */
    public static boolean feedMessageShown = false;
    protected String pageViewValue = null;

    protected String activityName;
    protected String feedLinkKey;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = getClass().getSimpleName();
        setPageViewValue();

        // The initial key comes from the feed manager only when the controller has no current
        // title.
        if (activityController.getCurrentActivityTitle() == null) {
            try {
                feedLinkKey = LXFeedManager.getInstance(getApplicationContext()).getInitialFeedLinkKey();
            } catch (Exception e) {
                // On failure the key stays null and onResume tries the titles again.
                e.printStackTrace();
            }
        } else {
            feedLinkKey = activityController.getCurrentActivityTitle();
            if (feedLinkKey == null) {
                feedLinkKey = ActivityController.getCurrentStoredActivityTitle(this);
            }
        }
        createActivity(savedInstanceState);
        addGxObservable();
    }

    protected void onResume() {
        super.onResume();
        // Replaces the key only when it is still null.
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
        // Page tracking is skipped for a null value.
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
        // Paired with addGxObservable in onCreate.
        removeGxObservable();
        destroyActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No configured location is loaded here, so the controller uses the XML menu.
        activityController.createOptionsMenu(null, this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Always returns true, whatever optionsItemSelected reports.
        optionsItemSelected(menuItem);
        return true;
    }

    @Override
    public void setFeedLinkKey(String newFeedLinkKey) {
        feedLinkKey = newFeedLinkKey;
    }

    @Override
    public void recreateOptionsMenu(MenuBuilder menuBuilder) {
        // Clears and rebuilds the builder's menu; a null builder is ignored.
        if (menuBuilder != null) {
            menuBuilder.clear();
            onCreateOptionsMenu(menuBuilder.menu);
        }
    }

    @Override
    public abstract void createActivity(Bundle savedInstanceState);

    @Override
    public abstract void pauseActivity();

    @Override
    public abstract void resumeActivity();
}
