/*
 * Loads the search configuration feed on a background thread and then starts provider searches
 * from it, either at the device's current coordinates, a geocoded US zip code, or a geocoded city
 * and state. Each search packs its inputs into SearchParameters, runs a SearchAsyncTask with the
 * caller's Handler, and sends an analytics page view. The config feed is stored in a field when
 * the load finishes and is read by every search method and lookup helper, so
 * initializeModelAndFeed must succeed before any of them is called. Search results come back
 * through setSearchResultsFeed and are turned into map SearchLocation objects for display.
 */
package dental;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import dental.feeds.find.OutAndAboutSearchConfigFeed;
import dental.feeds.find.Program;
import dental.feeds.find.SearchLocation;
import dental.feeds.find.SearchResult;
import dental.feeds.find.SearchResultsFeed;
import dental.tasks.SearchAsyncTask;
import dental.tasks.SearchParameters;

import aldalin.mobile.R;

import ie.velvinor.lx.analytics.GoogleAnalyticsTask;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.overlays.OutAndAboutOverlay;
import ie.velvinor.lx.util.LXLocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProviderSearchController {

    private LXLocationManager lxLocationManager;
    /**
     * Status codes carried in InitModelAndFeedMessage.status; the handler ignores any other value.
     */
    private static final int LOAD_SUCCESS = 1;
    private static final int LOAD_FAILURE = 2;
    private Context context;

    private LXModel lxModel;
    private OutAndAboutSearchConfigFeed outAndAboutSearchConfigFeed;
    /**
     * Null until setSearchResultsFeed is called; getSearchResultsAsLXLocations and
     * searchResultToLXLocation read it without a null check.
     */
    private SearchResultsFeed searchResultsFeed;

    public ProviderSearchController(Context context) {
        super();
        this.context = context;
        // The location manager is a shared singleton, so by-location searches read whatever
        // coordinates it last recorded.
        this.lxLocationManager = LXLocationManager.getInstance();
    }

    /**
     * Bundles everything the main-thread handler needs to finish a load: the screen to render or
     * close, the outcome and the progress dialog to dismiss.
     */
    private final class InitModelAndFeedMessage {
        public ProviderSearchActivity activity;
        public int status;
        public ProgressDialog progressDialog;

        private InitModelAndFeedMessage(ProviderSearchActivity activity, int status, ProgressDialog progressDialog) {
            this.activity = activity;
            this.status = status;
            this.progressDialog = progressDialog;
        }
    }

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the thread that
     * creates it, so the controller must be constructed on a thread with a Looper, in practice the
     * UI thread, where handleMessage then runs.
     */
    private final Handler loadActivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InitModelAndFeedMessage feedMessage = (InitModelAndFeedMessage) msg.obj;
            // On success, rendering can still throw; the dialog is dismissed on both paths, and a
            // render failure is reported the same way as a load failure.
            switch (feedMessage.status) {
                case LOAD_SUCCESS:
                    try {
                        feedMessage.activity.renderSearchScreen(outAndAboutSearchConfigFeed);
                        if (feedMessage.progressDialog != null) feedMessage.progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (feedMessage.progressDialog != null) feedMessage.progressDialog.dismiss();
                        showConnectionError(feedMessage.activity);
                    }

                    break;

                case LOAD_FAILURE:
                    if (feedMessage.progressDialog != null) feedMessage.progressDialog.dismiss();
                    showConnectionError(feedMessage.activity);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Fetches the config feed in doInBackground, so the network call stays off the UI thread. The
     * result reaches the UI through onPostExecute and then the handler. lxModel and
     * outAndAboutSearchConfigFeed are written on the background thread and only read after that
     * hand-off.
     */
    public void initializeModelAndFeed(final ProviderSearchActivity activity, final String feedLinkKey, final ProgressDialog progressDialog) {
        new AsyncTask<Object, Object, Object>() {

            protected Object doInBackground(Object... objects) {
                // Starts as failure so any exception, including a failed cast of the feed, ends up
                // as LOAD_FAILURE.
                int status = LOAD_FAILURE;
                try {
                    lxModel = new LXModel(context);
                    outAndAboutSearchConfigFeed = (OutAndAboutSearchConfigFeed) lxModel.getFeedDataFromWeb(feedLinkKey, activity.getApplicationContext(), FormatEnum.OutAndAboutSearchConfig);
                    status = LOAD_SUCCESS;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message loadMessage = new Message();
                final ProviderSearchController.InitModelAndFeedMessage initModelAndFeedMessage = new InitModelAndFeedMessage(activity, status, progressDialog);
                loadMessage.obj = initModelAndFeedMessage;

                return loadMessage;
            }

            protected void onPostExecute(Object message) {
                super.onPostExecute(message);
                // onPostExecute already runs on the UI thread; posting to the handler queues the
                // message so rendering happens on a later pass of the message loop.
                loadActivityHandler.sendMessage((Message) message);
            }


        }.execute((Object[]) null);

    }

    /**
     * Removes only OutAndAboutOverlay instances and leaves other overlays on the map. Each balloon
     * is hidden before its overlay goes. Removal goes through the iterator so the overlay list can
     * be changed during the walk. A null map view does nothing.
     */
    public void removeAllOverlayMarkers(MapView mapView) {
        if (mapView != null) {
            List<Overlay> mapOverlays = mapView.getOverlays();
            Iterator<Overlay> mapOverlaysIt = mapOverlays.iterator();
            while (mapOverlaysIt.hasNext()) {
                Object overlay = mapOverlaysIt.next();
                if (overlay instanceof OutAndAboutOverlay) {
                    OutAndAboutOverlay outAndAboutOverlay = (OutAndAboutOverlay) overlay;
                    outAndAboutOverlay.hideBalloon();
                    mapOverlaysIt.remove();
                }
            }
        }
    }

    /**
     * Pressing OK finishes the activity, so a connection error closes the search screen. Because
     * the dialog is cancelable, the back key only dismisses the dialog and leaves the activity
     * open.
     */
    public void showConnectionError(final ProviderSearchActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.connectToserverErrorMessage)
                .setCancelable(true)
                .setTitle(context.getString(R.string.connectToServerErrorTitle))
                .setPositiveButton(context.getString(R.string.okButtonLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Latitude and longitude come as strings from the location manager, not from geocoding.
     * Nothing here checks whether a fix exists before the search starts.
     */
    public void executeProviderSearchByMyLocation(final String radius, final Program user_selected_program, final Object user_selected_specialty, final OutAndAboutSearchConfigFeed.FindParam user_selected_accepting, final Handler handler) {
        OutAndAboutSearchConfigFeed.FindParam user_selected_specialty_temp;

        final String searchUrl = outAndAboutSearchConfigFeed.searchUrl;
        final String latitude = lxLocationManager.getLatitude();
        final String longitude = lxLocationManager.getLongitude();
        final String lineOfBusiness = user_selected_program.id;
        final String specialty;
        // Any String passed as specialty means no specific specialty and becomes "0". Any other
        // object must be a FindParam or the cast throws ClassCastException.
        if (user_selected_specialty instanceof String) {
            specialty = "0";
        } else {
            user_selected_specialty_temp = (OutAndAboutSearchConfigFeed.FindParam) user_selected_specialty;
            specialty = user_selected_specialty_temp.id;
        }

        // The caller's handler travels inside SearchParameters; this method returns as soon as the
        // task is started.
        final SearchParameters searchParameters = new SearchParameters(searchUrl, radius, latitude, longitude, lineOfBusiness, specialty, user_selected_accepting.id, handler);
        SearchAsyncTask searchAsyncTask = new SearchAsyncTask();
        searchAsyncTask.execute(searchParameters, context);


        //capture Analytics
        String findPageView = "Find/User/" + user_selected_program.name;
        GoogleAnalyticsTask googleAnalyticsTask = GoogleAnalyticsTask.trackEventPageView();
        googleAnalyticsTask.execute(findPageView, context);

    }

    /**
     * An IOException from the geocoder sends -1 to the handler and skips the analytics call,
     * unlike the no-match case.
     */
    public void executeProviderSearchByZip(final String zipCode, final String radius, final Program user_selected_program,
                                           final Object user_selected_specialty, final OutAndAboutSearchConfigFeed.FindParam user_selected_accepting, final Handler searchResultsHandler) {

        OutAndAboutSearchConfigFeed.FindParam user_selected_specialty_temp;

        Geocoder geoCoder = new Geocoder(context);
        try {
            // Appending ", USA" keeps geocoding in the US, and only the first match is asked for.
            // When nothing matches, no search starts and the handler gets -1 (invalid
            // coordinates), but the analytics page view is still sent.
            List<Address> addresses = geoCoder.getFromLocationName(zipCode + ", USA", 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);

                final String searchUrl = outAndAboutSearchConfigFeed.searchUrl;
                // The geocoder returns doubles and SearchParameters takes strings, so 40.5 becomes
                // "40.5".
                final String latitude = Double.toString(address.getLatitude());
                final String longitude = Double.toString(address.getLongitude());

                final String lineOfBusiness = user_selected_program.id;
                final String specialty;
                if (user_selected_specialty instanceof String) {
                    specialty = "0";
                } else {
                    user_selected_specialty_temp = (OutAndAboutSearchConfigFeed.FindParam) user_selected_specialty;
                    specialty = user_selected_specialty_temp.id;
                }

                final SearchParameters searchParameters = new SearchParameters(searchUrl, radius, latitude, longitude, lineOfBusiness, specialty, user_selected_accepting.id, searchResultsHandler);
                SearchAsyncTask searchAsyncTask = new SearchAsyncTask();
                searchAsyncTask.execute(searchParameters, context);

            } else
                searchResultsHandler.sendEmptyMessage(-1);

            //capture Analytics
            String findPageView = "/Find/Zip/" + user_selected_program.name + "/" + zipCode;
            GoogleAnalyticsTask googleAnalyticsTask = GoogleAnalyticsTask.trackEventPageView();
            googleAnalyticsTask.execute(findPageView, context);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            searchResultsHandler.sendEmptyMessage(-1);
        }

    }

    /**
     * Works like the zip search: the first geocoder match sets the coordinates, no match sends -1,
     * and an IOException sends -1 without analytics.
     */
    public void executeProviderSearchByCityAndState(final String cityName, final OutAndAboutSearchConfigFeed.FindParam state, final String radius, final Program user_selected_program, final Object user_selected_specialty, final OutAndAboutSearchConfigFeed.FindParam user_selected_accepting, final Handler searchResultsHandler) {

        OutAndAboutSearchConfigFeed.FindParam user_selected_specialty_temp;

        Geocoder geoCoder = new Geocoder(context);
        try {
            // The state FindParam is joined to the query through its toString, so the query text
            // depends on how FindParam renders itself.
            List<Address> addresses = geoCoder.getFromLocationName(cityName + ", " + state + ", USA", 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                final String searchUrl = outAndAboutSearchConfigFeed.searchUrl;
                final String latitude = Double.toString(address.getLatitude());
                final String longitude = Double.toString(address.getLongitude());
                final String lineOfBusiness = user_selected_program.id;
                final String specialty;
                if (user_selected_specialty instanceof String) {
                    specialty = "0";
                } else {
                    user_selected_specialty_temp = (OutAndAboutSearchConfigFeed.FindParam) user_selected_specialty;
                    specialty = user_selected_specialty_temp.id;
                }

                final SearchParameters searchParameters = new SearchParameters(searchUrl, radius, latitude, longitude, lineOfBusiness, specialty, user_selected_accepting.id, searchResultsHandler);
                SearchAsyncTask searchAsyncTask = new SearchAsyncTask();
                searchAsyncTask.execute(searchParameters, context);

            } else
                searchResultsHandler.sendEmptyMessage(-1);

            //capture Analytics
            String findCityStateView = "/Find/CityState/" + user_selected_program.name + "/" + cityName + "/" + state;
            GoogleAnalyticsTask googleAnalyticsTask = GoogleAnalyticsTask.trackEventPageView();
            googleAnalyticsTask.execute(findCityStateView, context);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            searchResultsHandler.sendEmptyMessage(-1);
        }

    }

    /**
     * These three lookups pass straight through to the config feed, so they need a completed
     * initializeModelAndFeed.
     */
    public String getStateById(final String id) {
        return outAndAboutSearchConfigFeed.getStateById(id);
    }

    public String getStateIdByState(final String state) {
        return outAndAboutSearchConfigFeed.getStateIdByState(state);
    }

    public String getSpecialtyById(final String id) {
        return outAndAboutSearchConfigFeed.getSpecialtyById(id);
    }

    public void setSearchResultsFeed(SearchResultsFeed searchResultsFeed) {
        this.searchResultsFeed = searchResultsFeed;
    }

    public SearchResultsFeed getSearchResultsFeed() {
        return searchResultsFeed;
    }

    /**
     * Each entry in searchResults is either a single SearchResult, which is one provider, or a
     * List of them, which is one office with several providers. A list entry uses its size as the
     * provider count and its first element for the office data, so lists are expected to be
     * non-empty. A single result keeps numProviders at -1.
     */
    public List<SearchLocation> getSearchResultsAsLXLocations() {
        List<SearchLocation> searchLocations = new ArrayList<SearchLocation>();
        for (int i = 0; i < searchResultsFeed.searchResults.size(); i++) {
            Object searchResult = searchResultsFeed.searchResults.get(i);
            int numProviders = -1;
            SearchResult tmpResult;
            if (searchResult instanceof List) {
                numProviders = ((List) searchResult).size();
                tmpResult = ((List<SearchResult>) searchResult).get(0);
            } else {
                tmpResult = (SearchResult) searchResult;
            }

            SearchLocation searchLocation = searchResultToLXLocation(tmpResult, numProviders);

            // For office entries the converter leaves searchResult unset, so the whole list is
            // attached here; provider entries already hold their own SearchResult.
            if (searchLocation.searchResult == null)
                searchLocation.searchResult = searchResult;

            searchLocations.add(searchLocation);
        }
        return searchLocations;
    }

    /**
     * Builds one map pin. Its image falls back to the category's mapImage when the result has no
     * pinImage, or an empty one. The base URL, coordinates and category title always come from the
     * feed and result.
     */
    private SearchLocation searchResultToLXLocation(SearchResult searchResult, int numProviders) {
        SearchLocation searchLocation;
        searchLocation = new SearchLocation();
        String customImage = searchResult.pinImage;
        if (customImage == null || customImage.length() == 0) {
            customImage = searchResultsFeed.outAndAboutCategory.mapImage;
        }
        searchLocation.setCustomImage(customImage);
        searchLocation.setBaseUrl(searchResultsFeed.getBaseUrl());
        searchLocation.setLatitude(searchResult.searchResultLocation.latitude);
        searchLocation.setLongitude(searchResult.searchResultLocation.longitude);

        //SearchResultLocation if Provider
        String address;
        // A negative count marks a provider. Its subtitle joins office name, street address, city
        // and the state name looked up by id, and its title is the provider's name.
        if (numProviders < 0) {
            address = searchResult.officeName + ", " + searchResult.address + ", " + searchResult.searchResultLocation.city + ", " + getStateById(searchResult.searchResultLocation.stateId);
            searchLocation.setAddress(address);
            searchLocation.setTitle(searchResult.name);
            searchLocation.searchResult = searchResult;
        } else {
            //SearchResultLocation if office
            searchLocation.setTitle(searchResult.officeName);
            // Office entries show the office name as title and a count message; with 3 providers
            // the resource format string is filled with 3.
            address = String.format(context.getString(R.string.thereAreProviders), numProviders);
            searchLocation.setAddress(address);
        }

        searchLocation.setCategory(searchResultsFeed.outAndAboutCategory.title);
        return searchLocation;
    }


    /**
     * Null until the background load in initializeModelAndFeed has run.
     */
    public LXModel getLxModel() {
        return lxModel;
    }
}
