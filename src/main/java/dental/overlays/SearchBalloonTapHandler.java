/*
 * Responds to a tap on a map balloon for a search location. When the location holds a group of
 * results, it switches the activity to a list of that group, titled with the first office name.
 * When it holds a single result, it resolves the specialty names and renders the provider detail
 * view. handleTap casts the activity to ProviderSearchActivity and the location to SearchLocation,
 * so both must have those types. updateDistanceTo refreshes the stored distance from the user's
 * current position.
 */
package dental.overlays;

import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import dental.ProviderSearchActivity;
import dental.ProviderSearchController;
import dental.feeds.find.SearchLocation;
import dental.feeds.find.SearchResult;
import dental.widgets.ProviderDetailRenderer;

import ie.velvinor.lx.IOutAndAboutAdvancedActivity;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.overlays.DefaultBalloonTapHandler;
import ie.velvinor.lx.util.MapUtils;

import java.util.List;

/**
 * This class handles the tapping on the balloon.
 */
public class SearchBalloonTapHandler extends DefaultBalloonTapHandler {

    private RelativeLayout detailRelativeLayout;
    private ProviderDetailRenderer providerDetailRenderer;
    private ViewFlipper viewFlipper;
    /**
     * Passed to the renderer to tell it the detail view was opened from the map; it stays false
     * unless the six-argument constructor sets it.
     */
    private boolean fromMap = false;
    private String distanceMetric;
    private IOutAndAboutAdvancedActivity activity;
    /**
     * Index of the detail view within the activity's view flipper, handed on to each renderer.
     */
    private int detailViewIdx;
    private ProviderSearchController searchController;

    /**
     * Reads the detail layout and flipper from the activity once, and gives the base handler the
     * controller's model.
     */
    public SearchBalloonTapHandler(SearchLocation location,
                                   ProviderSearchController providerSearchController,
                                   IOutAndAboutAdvancedActivity activity,
                                   int detailViewIdx,
                                   String distanceMetric) {
        super(location, providerSearchController.getLxModel());
        detailRelativeLayout = activity.getLocationDetailRelativeLayout();
        viewFlipper = activity.getLocationViewFlipper();
        this.distanceMetric = distanceMetric;
        this.activity = activity;
        this.detailViewIdx = detailViewIdx;
        searchController = providerSearchController;
    }

    public SearchBalloonTapHandler(SearchLocation location,
                                   ProviderSearchController providerSearchController,
                                   IOutAndAboutAdvancedActivity activity,
                                   int detailViewIdx,
                                   String distanceMetric,
                                   boolean fromMap) {
        super(location, providerSearchController.getLxModel());
        detailRelativeLayout = activity.getLocationDetailRelativeLayout();
        viewFlipper = activity.getLocationViewFlipper();
        this.distanceMetric = distanceMetric;
        this.activity = activity;
        this.detailViewIdx = detailViewIdx;
        searchController = providerSearchController;
        this.fromMap = fromMap;
    }

    /**
     * Sets only the base-class state; the activity, controller, views and distance metric stay
     * unset, so handleTap needs one of the other constructors.
     */
    public SearchBalloonTapHandler(Location location, LXModel lxModel) {
        super(location, lxModel);
    }

    @Override
    public void handleTap(int index, MapView mapView) throws Exception {
        // Group case: the window title comes from the first result of the group, so the group must
        // hold at least one result.
        if (((SearchLocation)location).searchResult instanceof List) {
            List<SearchResult> results = (List<SearchResult>) ((SearchLocation)location).searchResult;
            // go to the list and show all the results in this group.
            ((ProviderSearchActivity)activity).showListViewForResults(searchController.getSearchResultsFeed(), results, false);
            // Update window title
            ((ProviderSearchActivity)activity).setCentreTitle(results.get(0).officeName);
            ((ProviderSearchActivity)activity).setShowMapView();
        } else {
            ((SearchResult)((SearchLocation)location).searchResult).specialtyName = searchController.getSpecialtyById(((SearchResult)((SearchLocation)location).searchResult).specialty);
            // The specialty ids were resolved to names on the result just before this, so the
            // renderer sees specialtyName filled in; the renderer is handed to the activity before
            // it renders.
            providerDetailRenderer = new ProviderDetailRenderer(detailRelativeLayout, (SearchResult)((SearchLocation)location).searchResult, activity, viewFlipper, detailViewIdx, searchController.getSearchResultsFeed());
            ((ProviderSearchActivity)activity).setDetailRenderer(providerDetailRenderer);
            providerDetailRenderer.setFromMap(fromMap);
            providerDetailRenderer.render(false);
        }
    }

    /**
     * Recomputes the distance from the user's position to this location in the configured metric
     * and stores it on the location.
     */
    public void updateDistanceTo(android.location.Location usersLocation) {
        location.setDistance(MapUtils.calculateDistanceFromMe(usersLocation, location.getLatitude(), location.getLongitude(), distanceMetric));
    }
}
