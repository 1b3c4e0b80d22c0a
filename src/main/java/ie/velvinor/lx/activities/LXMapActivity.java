/*
 * Base class for map screens that ties each screen's lifecycle to a shared ActivityController.
 * onCreate picks a feed link key, runs the subclass's createActivity and registers the observable.
 * It then downloads the menu on a background task and rebuilds the options menu when the location
 * arrives. onResume fills in a missing key, handles the feed message, tracks the page view and
 * then calls resumeActivity. onDestroy unregisters the observable before destroyActivity.
 * zoomToSpan centres a MapView on the points its overlays supply.
 */
package ie.velvinor.lx.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.overlays.travelbee.TravelBeeOverlay;
import ie.velvinor.lx.util.MenuBuilder;

import java.util.List;

public abstract class LXMapActivity extends MapActivity implements ILXActivity {
    /**
     * Each instance gets its own controller from the factory, and the menu task, feed message and
     * page tracking all go through it.
     */
    protected final ActivityController activityController = ActivityController.createActivityController();
    /**
     * Static, so one flag is shared by every LXMapActivity instance in the process rather than
     * held per screen.
     */
    public static boolean feedMessageShown = false;
    protected String pageViewValue = null;

    protected String activityName;
    protected String feedLinkKey;
    LXLocation lxLocation;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageViewValue();
        activityName = getClass().getSimpleName();

        // With no current title from the controller, the feed manager's initial key is used;
        // otherwise the controller's title is used, with the stored title as fallback.
        if (activityController.getCurrentActivityTitle() == null) {
            try {
                feedLinkKey = LXFeedManager.getInstance(getApplicationContext()).getInitialFeedLinkKey();
            } catch (Exception e) {
                // On failure feedLinkKey stays null, and onResume tries again from the current or
                // stored title.
                e.printStackTrace();
            }
        } else {
            feedLinkKey = activityController.getCurrentActivityTitle();
            if (feedLinkKey == null) {
                feedLinkKey = ActivityController.getCurrentStoredActivityTitle(this);
            }
        }

        // The subclass builds its screen before the observable is registered and before the menu
        // download starts.
        createActivity(savedInstanceState);

        addGxObservable();
        // The menu download runs off the main thread. lxLocation stays null until onPostExecute
        // sets it on the main thread.
        AsyncTask<Void, Void, LXLocation> getMenuTask = new AsyncTask<Void, Void, LXLocation>() {

            @Override
            protected LXLocation doInBackground(Void... params) {
                return activityController.downLoadMenu(LXMapActivity.this);
            }

            public void onPostExecute(LXLocation location) {
                lxLocation = location;
                // Makes the system rebuild the options menu, so onCreateOptionsMenu runs again
                // with the downloaded location.
                invalidateOptionsMenu();
            }

        };
        getMenuTask.execute();
    }

    protected void onResume() {
        super.onResume();
        // Fills the key only when onCreate left it null; a key already set is kept.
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
        // Page tracking is skipped when setPageViewValue left the value null.
        if (pageViewValue != null) {
            activityController.trackPageView(pageViewValue, getApplicationContext());
        }
        // Subclass resume work runs last, after the feed message and the page view.
        resumeActivity();
    }

    protected void onPause() {
        super.onPause();
        pauseActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addGxObservable registration from onCreate before the subclass's own
        // teardown.
        removeGxObservable();
        destroyActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // lxLocation is still null if the menu is built before the background download completes.
        activityController.createOptionsMenu(lxLocation, this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, whatever optionsItemSelected returns.
        this.optionsItemSelected(item);
        return true;
    }

    /**
     * Builds a bounding box from at most one point per overlay, animates to its centre and zooms
     * to fit it; with no points the map is left unchanged.
     */
    protected void zoomToSpan(List<Overlay> mapOverlays, MapView mapView) {
        MapController mapController = mapView.getController();

        // Start values lie outside the valid E6 latitude/longitude ranges
        int minLatitude = 81000000;
        int maxLatitude = -81000000;
        int minLongitude = 181000000;
        int maxLongitude = -181000000;

        // Find the boundaries of the item set
        for (int i = 0; i < mapOverlays.size(); i++) {
            Overlay overlay = mapOverlays.get(i);
            GeoPoint geoPoint = null;

            // Only the first item of each such itemized overlay counts, and overlays of any other
            // type add no point.
            if (overlay instanceof OutAndAboutOverlay || overlay instanceof TravelBeeOverlay) {
                geoPoint = ((ItemizedOverlay) overlay).getItem(0).getPoint();
            } else if (overlay instanceof MyLocationOverlay) {
                // A null location adds no point, because of the check below.
                geoPoint = ((MyLocationOverlay) overlay).getMyLocation();
            }

            if (geoPoint != null) {
                double geoLongtitude = geoPoint.getLongitudeE6();
                double geoLatitude = geoPoint.getLatitudeE6();

                if (minLatitude > geoLatitude) {
                    minLatitude = (int) geoLatitude;
                }
                if (maxLatitude < geoLatitude) {
                    maxLatitude = (int) geoLatitude;
                }
                if (minLongitude > geoLongtitude) {
                    minLongitude = (int) geoLongtitude;
                }
                if (maxLongitude < geoLongtitude) {
                    maxLongitude = (int) geoLongtitude;
                }
            }
        }

        // No overlay gave a point, so the bounds are still the start values: nothing to zoom to.
        if (minLatitude > maxLatitude) {
            return;
        }

        // zoom to spanned area
        double zoomLongitude = (maxLongitude + minLongitude) / 2;
        double zoomLatitude = (maxLatitude + minLatitude) / 2;

        GeoPoint zoomPoint = new GeoPoint((int) zoomLatitude, (int) zoomLongitude);
        double spanLatitude = maxLatitude - minLatitude;
        double spanLongitude = maxLongitude - minLongitude;

        mapController.animateTo(zoomPoint);
        // A single overlay gets fixed zoom 17 in place of a zero-sized span; the test counts
        // overlays, not the points found.
        if (mapOverlays != null && mapOverlays.size() == 1) {
            mapController.setZoom(17);
        } else {
            mapController.zoomToSpan((int) spanLatitude, (int) spanLongitude);
        }
        // Forces a redraw so the new centre and zoom show at once.
        mapView.invalidate();
    }

    @Override
    public void setFeedLinkKey(String newFeedLinkKey) {
        feedLinkKey = newFeedLinkKey;
    }

    @Override
    public void recreateOptionsMenu(MenuBuilder menuBuilder) {
        // A null builder is ignored; otherwise its items are cleared and refilled through
        // onCreateOptionsMenu, using whatever location is loaded at that moment.
        if (menuBuilder != null) {
            menuBuilder.clear();
            onCreateOptionsMenu(menuBuilder.menu);
        }
    }
}
