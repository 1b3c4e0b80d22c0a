/*
 * Loads one itinerary off the UI thread and turns it into map pins plus the listing and selection
 * panels of a map activity. loadItineraryDetail fetches the feed in an AsyncTask, adds distances
 * from the user's position and downloads a pin per category. Back on the UI thread, it draws the
 * places and, for a new itinerary, rebuilds the category, filter and listing panels. The panels'
 * check boxes store deselected names as preference keys built from the itinerary name, and they
 * keep two shared counters; drawPlacesOverlayMarkers reads those same keys to decide which places
 * get pins. The loaded feed lives in a field, so the list, button and drawing methods rely on an
 * earlier successful load.
 */
package ie.velvinor.lx.activities.controllers.travelbee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import aldalin.mobile.R;

import ie.velvinor.lx.TravelBeeItineraryDetailActivity;
import ie.velvinor.lx.TravelBeeMapActivity;
import ie.velvinor.lx.feeds.travelbee.ItineraryDetailFeed;
import ie.velvinor.lx.model.travelbee.ItineraryDetailModel;
import ie.velvinor.lx.model.travelbee.TravelBeeLocation;
import ie.velvinor.lx.overlays.travelbee.TravelBeeOverlay;
import ie.velvinor.lx.util.DrawableManager;
import ie.velvinor.lx.util.LXPropertiesUtil;
import ie.velvinor.lx.util.MapUtils;
import ie.velvinor.lx.util.SharedPreferenceUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Controller class responsible for managing and updating the UI for the map view in the TravelBee
 * app.
 */
public class TravelBeeMapController {

	private DisplayMetrics displayMetrics;
	private ItineraryDetailModel itineraryDetailModel;
	private ItineraryDetailFeed itineraryDetailFeed;
	/**
	 * Shown by loadItineraryDetail; the success path or showErrorDialog dismisses it.
	 */
	private ProgressDialog progressDialog;
	private boolean isHdpiDevice;
	/**
	 * Name of the itinerary whose panels were last built. A reload of the same name, compared
	 * ignoring case, keeps those panels.
	 */
	private String activeItinerary;
	/** The pins the loading fetched, by category: drawing takes them from here and fetches none. */
	private final Map<String, Drawable> pinIcons = Collections.synchronizedMap(new HashMap<String, Drawable>());
	/**
	 * Base address of the pin images. loadRemoteDrawable builds it once from the server property,
	 * and every instance then shares it for the life of the process.
	 */
	public static String CONTENT_PINS_URL = null;

	/**
	 * Status codes carried in Message.what from the background work to onPostExecute. Any
	 * exception leaves FAILURE, and a missing or empty place list gives FAILURE_NO_ITINERARIES.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILURE = 0;
	private static final int FAILURE_NO_ITINERARIES = 2;

	public TravelBeeMapController(final DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;

		// Screens taller than 480 pixels count as hdpi here, e.g. a height of 800 gives true and
		// 480 gives false.
		if (displayMetrics.heightPixels > 480) {
			isHdpiDevice = true;
		}
	}

	/**
	 * Shows a progress dialog, then loads the itinerary iid with the token stored under tb_token,
	 * which is null if none was saved. The result reaches the activity through onPostExecute.
	 */
	public void loadItineraryDetail(final String iid,
			final TravelBeeMapActivity activity, final String fbFriendsList, final MapView mapView) throws Exception {

		progressDialog = ProgressDialog.show(activity, "",
				activity.getString(R.string.loadingMessage), true);

		new AsyncTask() {

			@Override
			protected Object doInBackground(final Object... arg0) {
				// Stays FAILURE unless the feed step finishes; an exception anywhere below jumps
				// straight to building the Message.
				int status = FAILURE;

				try {

					String token = SharedPreferenceUtil.getInstance(
							activity.getApplicationContext()).getString(
									"tb_token", null);

							// A fresh model and feed replace the previous ones on each load.
							itineraryDetailModel = ItineraryDetailModel
									.createItineraryDetailModel(activity);

							itineraryDetailFeed = itineraryDetailModel
									.loadItineraryDetail(iid, token, fbFriendsList, activity.getApplicationContext());

							// A feed with no places counts as no itinerary, even though loading
							// itself succeeded.
							if (itineraryDetailFeed != null
									&& itineraryDetailFeed.places != null
									&& !itineraryDetailFeed.places.isEmpty()) {
								// valid itinerary

								// Calculate the distance to the places
								TravelBeeLocation travelBeeLocation = TravelBeeLocation.getInstance();
								// Distances are filled in only when the user allowed location
								// access and a current location exists; otherwise place.distance
								// is left untouched.
								if(travelBeeLocation.allowAccessToLocation && travelBeeLocation.currentLocation != null){
									for(int i = 0; i < itineraryDetailFeed.places.size(); i ++) {
										ItineraryDetailFeed.Place place = itineraryDetailFeed.places.get(i);
										// a place without a position has no distance
										if (!hasPosition(place)) {
											continue;
										}
										BigDecimal dist = MapUtils.calculateDistanceFromMe(
												travelBeeLocation.currentLocation, place.latitude, place.longitude, "k");
										// The BigDecimal's own text is used, e.g. 2.5 becomes
										// "2.5km", which the place list rows show.
										place.distance = dist+"km";
									}
								}
								// The pins are fetched here, off the UI thread, and kept for drawing.
								for (ItineraryDetailFeed.Place place : itineraryDetailFeed.places) {
									// Each place fetches its category's pin, so a category shared
									// by several places is fetched again and overwrites the same
									// entry. A failed download loses only that category's pin, and
									// drawing then uses the default pin.
									try {
										pinIcons.put(place.category, loadRemoteDrawable(place.category + ".png", activity));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								status = SUCCESS;
							} else {
								status = FAILURE_NO_ITINERARIES;
							}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The Message only carries the status code to onPostExecute.
				Message msg = new Message();
				msg.what = status;
				return msg;
			}

			@Override
			protected void onPostExecute(final Object result) {
				Message msg = (Message) result;

				if (msg.what == FAILURE) {
					showErrorDialog(activity,
							R.string.travelBeeErrorTitle,
							R.string.travelBeeItineraryError);
				} else if (msg.what == FAILURE_NO_ITINERARIES) {
					showErrorDialog(activity,
							R.string.insufficientItineraryInfoTitle,
							R.string.insufficientItineraryInfoMessage);
				} else {
					// Drawing happens before the panels are rebuilt. The filtered list it returns
					// is what the activity gets for setupBuzzMe. Deselections saved earlier for
					// the same itinerary name already apply, since drawing reads them from
					// preferences.
					activity.setupBuzzMe(drawPlacesOverlayMarkers(itineraryDetailFeed.places,
							false, 20, false, mapView, activity));

					// equalsIgnoreCase against a null activeItinerary is false, so the first load
					// always builds the panels.
					if (!itineraryDetailFeed.name
							.equalsIgnoreCase(activeItinerary)) {
						setUpCategorySelectionView(itineraryDetailFeed.categories, activity);
						setUpFilterSelectionView(itineraryDetailFeed.filters, activity);
						setUpListView(itineraryDetailFeed
								.getSortedCategoryTypes(), activity, false, "sortby_category");
						activeItinerary = itineraryDetailFeed.name;
					}

					// Only the success path dismisses here; both failure paths dismiss inside
					// showErrorDialog.
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			}

		}.execute((Object[]) null);
	}

	/**
	 * With listPlaces the items are Place objects shown in placesListingLayout; otherwise they are
	 * group labels, such as category types, filter types or dates, shown in placesSortedByLayout.
	 * The container is cleared first, so each call replaces its rows. sortedBy is read only for
	 * labels, where it picks which feed lookup a tap runs.
	 */
	@SuppressWarnings("rawtypes")
	private void setUpListView(final List sortedByItems,
			final TravelBeeMapActivity activity, final boolean listPlaces, final String sortedBy) {

		ViewGroup listingGroupLayout = (ViewGroup) activity
				.findViewById(listPlaces ? R.id.placesListingLayout
						: R.id.placesSortedByLayout);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		listingGroupLayout.removeAllViews();

		if (listPlaces) {
			for (int i = 0; i < sortedByItems.size(); i++) {
				final ItineraryDetailFeed.Place place = (ItineraryDetailFeed.Place) sortedByItems
						.get(i);

				ViewGroup singlePlaceViewGroup = (ViewGroup) inflater.inflate(
						R.layout.tb_places_listing_row, null);

				// Set text for textViews
				TextView placeNameTextView = (TextView) singlePlaceViewGroup
						.findViewById(R.id.placeName);
				placeNameTextView.setText(place.title);
				
				// Set distance text
				TextView distance = (TextView) singlePlaceViewGroup.findViewById(R.id.distanceTo);
				distance.setText(place.distance);

				// Don't show divider line on last row
				if (i == (sortedByItems.size() - 1)) {
					// Only the last row loses its divider; an empty list adds no rows at all.
					singlePlaceViewGroup.findViewById(R.id.listingDivider)
					.setVisibility(View.GONE);
				}

				// Show map on click of row
				singlePlaceViewGroup
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// A coordinate of exactly "0" means no position here, so the tap opens the
						// place's detail screen instead of the map.
						if ("0".equals(place.latitude) || 
								"0".equals(place.longitude)) {

							// Show default view when lat/lon not specified
							launchItineraryItemDetailActivity(activity,
									place.placeId, place.note, place.title);

						} else {
							// Show the place on the map
							activity.flipToMap();
							activity.animateToPlace(place);
						} 
					}
				});
				listingGroupLayout.addView(singlePlaceViewGroup);
			}
		} else {
			for (int i = 0; i < sortedByItems.size(); i++) {
				final String sortedByItem = (String) sortedByItems.get(i);

				ViewGroup singlePlaceViewGroup = (ViewGroup) inflater.inflate(
						R.layout.tb_places_listing_row, null);

				// Set text for textViews
				TextView placeNameTextView = (TextView) singlePlaceViewGroup
						.findViewById(R.id.placeName);
				placeNameTextView.setText(sortedByItem);

				// Don't show divider line on last row
				if (i == (sortedByItems.size() - 1)) {
					singlePlaceViewGroup.findViewById(R.id.listingDivider)
					.setVisibility(View.GONE);
				}

				singlePlaceViewGroup
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// A tap flips to the place list and fills it with the places under this
						// label. The nested call passes listPlaces true, so its null sortedBy is
						// never read. An unrecognised sortedBy makes the tap do nothing.
						if(sortedBy.equals("sortby_category")){
							activity.flipListingPlaceForward();
							setUpListView(itineraryDetailFeed
									.getPlacesMatchingCategory(sortedByItem), activity,
									true, null);
						} else if (sortedBy.equals("sortby_pref")){
							activity.flipListingPlaceForward();
							setUpListView(itineraryDetailFeed
									.getPlacesMatchingPreference(sortedByItem), activity,
									true, null);	
						} else if (sortedBy.equals("sortby_date")){
							activity.flipListingPlaceForward();
							setUpListView(itineraryDetailFeed
									.getPlacesMatchingDate(sortedByItem), activity,
									true, null);	
						}
					}
				});
				listingGroupLayout.addView(singlePlaceViewGroup);
			}
		}
	}

	/**
	 * Builds one check box row per filter, sorted by name, for the current feed's itinerary. A
	 * null or empty map disables the preference toggle and hides the button.
	 */
	public void setUpFilterSelectionView (Map<String, List<String>> filters, final Activity activity) {

		// If filters are available, show the button to configure them.
		if (filters != null && !filters.isEmpty()) {

			activity.findViewById(R.id.tbFilterSelectButton)
			.setVisibility(View.VISIBLE);

			LinearLayout listingLayout = (LinearLayout) activity
					.findViewById(R.id.filterSelectRows);
			// The rows of an earlier itinerary go.
			listingLayout.removeAllViews();
			activity.findViewById(R.id.prefToggle).setEnabled(true);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil
					.getInstance(activity);

			// Sort the keys of displayed filters.
			Iterator<String> iterator = new TreeSet<String>(filters.keySet())
			.iterator();

			while (iterator.hasNext()) {
				final String filterName = iterator.next();
				ViewGroup singleFilterRowViewGroup = (ViewGroup) inflater
						.inflate(R.layout.tb_filter_row, null);

				TextView singleFilterRowLabel = (TextView) singleFilterRowViewGroup
						.findViewById(R.id.filterLabel);
				
				// Remove image for filters
				ImageView singleFilterImage = (ImageView) singleFilterRowViewGroup
						.findViewById(R.id.filterImage);
				singleFilterImage.setVisibility(View.GONE);
				
				singleFilterRowLabel.setText(filterName);

				final CheckBox singleCheckBox = (CheckBox) singleFilterRowViewGroup
						.findViewById(R.id.filterCheckBox);

				// The key joins the itinerary name and the filter name, e.g. itinerary Trip and
				// filter music give filter__Trip_music, so each itinerary keeps its own choices.
				final String filterKey = "filter__"
						+ itineraryDetailFeed.name + "_" + filterName;

				// A stored key means deselected, so only a missing key checks the box. This runs
				// before the listener is attached, so restoring the state changes no counter.
				if (!sharedPreferenceUtil.contains(filterKey)) {
					// If there's no filter configured, set the check box to
					// true.
					singleCheckBox.setChecked(true);
				}

				singleCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									final CompoundButton buttonView,
									final boolean isChecked) {

								if (!isChecked) {
									// Only deselected filters are stored.
									sharedPreferenceUtil.putString(filterKey,
											"checked");

									// FILTER_DESELECTED_COUNT is one key shared by all itineraries
									// and moves by one per change; drawing treats any non-zero
									// value as filtering on. E.g. unchecking two filters and
									// rechecking one leaves 1.
									int filterDeselectedCount = sharedPreferenceUtil
											.getInt("FILTER_DESELECTED_COUNT",
													0);
									sharedPreferenceUtil
											.putInt(
													"FILTER_DESELECTED_COUNT",
													filterDeselectedCount + 1);

								} else {
									sharedPreferenceUtil.remove(filterKey);
									int filterDeselectedCount = sharedPreferenceUtil
											.getInt("FILTER_DESELECTED_COUNT",
													0);
									sharedPreferenceUtil
											.putInt(
													"FILTER_DESELECTED_COUNT",
													filterDeselectedCount - 1);

								}
							}
						});

				// Don't have a divider on the last row
				if (!iterator.hasNext()) {
					// hasNext is false only after the last sorted key, so that row alone loses its
					// divider.
					singleFilterRowViewGroup.findViewById(R.id.listingDivider)
							.setVisibility(View.GONE);
				}

				listingLayout.addView(singleFilterRowViewGroup);
			}
		} else {
			// With no filters, the preference toggle is disabled, and an earlier itinerary's
			// rows and button go.
			activity.findViewById(R.id.prefToggle).setEnabled(false);
			((ViewGroup) activity.findViewById(R.id.filterSelectRows)).removeAllViews();
			activity.findViewById(R.id.tbFilterSelectButton).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Works like the filter panel, but for categories, with category__ keys and
	 * CATEGORY_DESELECTED_COUNT, and it leaves the preference toggle as it is.
	 */
	public void setUpCategorySelectionView(Map<String, String> categories, final Activity activity) {

		// If categories are available, show the button to configure them.
		if (categories != null && !categories.isEmpty()) {

			activity.findViewById(R.id.tbCategorySelectButton)
					.setVisibility(View.VISIBLE);

			LinearLayout listingLayout = (LinearLayout) activity
					.findViewById(R.id.categorySelectRows);
			// The rows of an earlier itinerary go.
			listingLayout.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil
					.getInstance(activity);

			// Sort the keys of displayed categories of places.
			Iterator<String> iterator = new TreeSet<String>(categories.keySet())
					.iterator();

			while (iterator.hasNext()) {
				final String categoryName = iterator.next();
				ViewGroup singleCategoryRowViewGroup = (ViewGroup) inflater
						.inflate(R.layout.tb_filter_row, null);

				TextView singleCategoryRowLabel = (TextView) singleCategoryRowViewGroup
						.findViewById(R.id.filterLabel);
				
				ImageView singleCategoryImage = (ImageView) singleCategoryRowViewGroup
						.findViewById(R.id.filterImage);
				
				singleCategoryRowLabel.setText(categoryName);
				
				singleCategoryImage.setVisibility(View.GONE);

				final CheckBox singleCheckBox = (CheckBox) singleCategoryRowViewGroup
						.findViewById(R.id.filterCheckBox);

				// Keys use the category name, which is the map key, not its type value; drawing
				// maps a place's type back to this name to build the same key.
				final String categoryKey = "category__"
						+ itineraryDetailFeed.name + "_" + categoryName;

				// As with filters, the box is checked before the listener exists, so no counter
				// moves while the rows are built.
				if (!sharedPreferenceUtil.contains(categoryKey)) {
					// If there's no filter configured, set the check box to
					// true.
					singleCheckBox.setChecked(true);
				}

				singleCheckBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									final CompoundButton buttonView,
									final boolean isChecked) {

								if (!isChecked) {
									// Only deselected categories are stored.
									sharedPreferenceUtil.putString(
											categoryKey, "checked");

									// Same shared-counter rule as for filters: unchecking adds one
									// and rechecking subtracts one, whatever the itinerary.
									int categoryDeselectedCount = sharedPreferenceUtil
											.getInt("CATEGORY_DESELECTED_COUNT",
													0);
									sharedPreferenceUtil
											.putInt(
													"CATEGORY_DESELECTED_COUNT",
													categoryDeselectedCount + 1);

								} else {
									sharedPreferenceUtil.remove(categoryKey);
									int categoryDeselectedCount = sharedPreferenceUtil
											.getInt("CATEGORY_DESELECTED_COUNT",
													0);
									sharedPreferenceUtil
											.putInt(
													"CATEGORY_DESELECTED_COUNT",
													categoryDeselectedCount - 1);

								}
							}
						});

				// Don't have a divider on the last row
				if (!iterator.hasNext()) {
					singleCategoryRowViewGroup
							.findViewById(R.id.listingDivider).setVisibility(
									View.GONE);
				}

				listingLayout.addView(singleCategoryRowViewGroup);
			}
		} else {
			// With no categories, an earlier itinerary's rows and button go.
			((ViewGroup) activity.findViewById(R.id.categorySelectRows)).removeAllViews();
			activity.findViewById(R.id.tbCategorySelectButton).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Dismisses the loading dialog and shows a message whose OK button finishes the activity.
	 * Because the dialog is cancelable, Back closes it and leaves the activity open.
	 */
	private void showErrorDialog(final Activity activity, final int titleRes,
			final int messageRes) {
		if (progressDialog != null)
			progressDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageRes)
				.setCancelable(true)
				.setTitle(activity.getString(titleRes))
				.setPositiveButton(
						activity.getString(R.string.okButtonLabel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								activity.finish();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * On first use, builds the pin base address from the travelbee.server property, e.g.
	 * museum.png is then fetched from that server under /Content/Pins/museum.png. The fetch itself
	 * goes through DrawableManager; loadItineraryDetail calls this from its background task.
	 */
	public Drawable loadRemoteDrawable(final String drawableName,
			final Activity activity) throws Exception {

		if (CONTENT_PINS_URL == null) {
			CONTENT_PINS_URL = LXPropertiesUtil.getProperty(
					"travelbee.server", activity)
					+ "/Content/Pins/";
		}

		return DrawableManager.getInstance().fetchDrawable(
				CONTENT_PINS_URL + drawableName,
				activity.getApplicationContext());
	}

	/**
	 * Adds one overlay per shown place and returns those places in feed order; it removes no
	 * overlay already on the map. It needs a loaded feed whose categories and filters maps are
	 * non-null, since it takes their key sets.
	 */
	final public List<ItineraryDetailFeed.Place> drawPlacesOverlayMarkers(
			final List<ItineraryDetailFeed.Place> allPlacesFromFeed,
			final boolean showBalloon, final int offset,
			final boolean ignoreBalloonTap, final MapView mapView,
			final Activity activity) {

		List<Overlay> mapOverlays = mapView.getOverlays();
		SharedPreferenceUtil sharedPreferenceUtil = SharedPreferenceUtil.getInstance(activity);

		// Each counter that is non-zero turns on its kind of check. With both at zero, every place
		// with a position is drawn without reading any per-name key.
		final boolean filterSelectionActive = sharedPreferenceUtil.getInt(
				"FILTER_DESELECTED_COUNT", 0) != 0;

		final boolean categorySelectionActive = sharedPreferenceUtil.getInt(
				"CATEGORY_DESELECTED_COUNT", 0) != 0;

		boolean drawPlace = false;
		// Get all the categories and filters so we can filter the places (and then pins on the map)
		final Set<String> categories = itineraryDetailFeed.categories.keySet();
		final Set<String> filters = itineraryDetailFeed.filters.keySet();
		// New filtered list to return of all filtered places
		List<ItineraryDetailFeed.Place> filteredPlaceList = new ArrayList<ItineraryDetailFeed.Place>();

		// Run through all the places and filter using categories and filters KV pairs
		for (int i = 0; i < allPlacesFromFeed.size(); i++) {
			ItineraryDetailFeed.Place place = allPlacesFromFeed.get(i);

			// A place without a position is left off the map (and the tour); the lists still show it.
			if (!hasPosition(place)) {
				continue;
			}
			drawPlace = false;

			// Filter pins
			if(filterSelectionActive || categorySelectionActive) {
				drawPlace = true;
				if(categorySelectionActive){
					// E.g. with categories {Museums: museum} and itinerary Trip, a place of type
					// museum builds category__Trip_Museums and is hidden if that key is stored. A
					// type with no matching name puts null in the key.
					final String categoryKeyMatchingPlaceCategory = "category__"
							+ itineraryDetailFeed.name
							+ "_"
							+ getCategoryMatchingPlaceCategory(place.category,
									categories);
					drawPlace = !sharedPreferenceUtil
							.contains(categoryKeyMatchingPlaceCategory);

				}
				// When filter selection is active, a place its category leaves drawn is checked
				// against the filters too. A place with null filters is drawn. A place with an
				// empty filter list keeps the category result. Otherwise the place is hidden as
				// soon as one of its sub-filters belongs to an unchecked filter.
				if(filterSelectionActive && drawPlace){
					if(place.filters != null){
						for(String placeFilter : place.filters){
							final String filterKeyMatchingPlaceFilter = "filter__"
									+ itineraryDetailFeed.name
									+ "_"
									+ getFilterMatchingPlaceFilter(placeFilter, filters);
							if(sharedPreferenceUtil.contains(filterKeyMatchingPlaceFilter)){
								drawPlace = false;
								break;
							}
							drawPlace = true;
						}
					} else {
						drawPlace = true;
					}
				}
			} else {
				drawPlace = true;
			}

			// Draw place
			if(drawPlace){
				// The returned list and the pins always match, since both are added here together.
				filteredPlaceList.add(place);
				drawPlaceOnMap(showBalloon, offset, ignoreBalloonTap, mapView,
						activity, mapOverlays, place);
			}
		}

		// With showBalloon false, the map zooms to fit its overlays; a call that opens a balloon
		// leaves the view where it is.
		if(!showBalloon){
			MapUtils.zoomToSpan(mapView);
		}

		return filteredPlaceList;
	}

	public void drawPlaceOnMap(final boolean showBalloon, final int offset,
			final boolean ignoreBalloonTap, final MapView mapView,
			final Activity activity, List<Overlay> mapOverlays,
			ItineraryDetailFeed.Place place) {
		// GeoPoint takes microdegrees, e.g. "1.5" becomes 1500000. Parsing sits outside both try
		// blocks, so coordinate text that is not a number throws out of this method.
		GeoPoint startPoint = new GeoPoint(
				(int) (Double.parseDouble(place.latitude) * 1E6),
				(int) (Double.parseDouble(place.longitude) * 1E6));

		OverlayItem overlayItem = new OverlayItem(startPoint, place.title,
				place.address);

		Drawable pinIcon = null;
		try {
			/*
			 * Custom display pins are based on the category value, so we want to use that and not
			 * the title to load the correct display pin.
			 */
			pinIcon = pinIcons.get(place.category);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Falls back to the bundled default pin when the loading's download threw or yielded null.
		if (pinIcon == null)
			pinIcon      = activity.getResources().getDrawable(R.drawable.tb_pin_default);

		try {
			// Each place gets its own overlay holding a single item, with its category pin and an
			// info icon listener that opens this place's detail screen.
			TravelBeeOverlay itemizedOverlay = new TravelBeeOverlay(
					pinIcon, 
					mapView,
					createInfoIconOnClickListener(place.title, place.placeId,
							place.note, activity));

			itemizedOverlay.setBalloonBottomOffset(offset);
			itemizedOverlay.setOverlayType(place.title);
			itemizedOverlay.addOverlay(overlayItem);
			itemizedOverlay.setIgnoreBalloonTap(ignoreBalloonTap);
			if (showBalloon) {
				// Tapping the point in code opens its balloon at once.
				itemizedOverlay.onTap(startPoint, mapView);
			}

			if (!mapOverlays.contains(itemizedOverlay)) {
				mapOverlays.add(itemizedOverlay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Whether the place has a position: "0", empty or missing coordinates mean it has none. */
	private static boolean hasPosition(final ItineraryDetailFeed.Place place) {
		return place.latitude != null && place.latitude.length() > 0 && !"0".equals(place.latitude)
				&& place.longitude != null && place.longitude.length() > 0 && !"0".equals(place.longitude);
	}

	/**
	 * Gets the category name that matches a category type for a place.
	 * 
	 * @param placeCategory category type matching a category name
	 * @param keySet set containing the category names
	 */
	private String getCategoryMatchingPlaceCategory(
			final String placeCategory, final Set<String> keySet) {

		// Walks every name and keeps the last one whose type matches ignoring case; with no match
		// the result stays null.
		String categoryName = null;
		Iterator<String> iterator = keySet.iterator();

		while (iterator.hasNext()) {
			final String key = iterator.next();
			final String value = itineraryDetailFeed.categories
					.get(key);
			if (value.equalsIgnoreCase(placeCategory)) {
				categoryName = key;
			}
		}

		return categoryName;
	}

	/**
	 * Gets the filter name that matches a sub-filter for a place.
	 * 
	 * @param placeSubFilter e.g. rock music
	 * @param keySet the set of filters that was created. e.g. music
	 */
	private String getFilterMatchingPlaceFilter(
			final String placeSubFilter, final Set<String> keySet) {

		// Keeps the last filter whose sub-filter list contains the exact text, so this match is
		// case-sensitive; with no match the result stays null.
		String filterName = null;
		Iterator<String> iterator = keySet.iterator();
		
		while (iterator.hasNext()) {
			final String key = iterator.next();
			final List<String> subFilters = itineraryDetailFeed.filters
					.get(key);
			if (subFilters.contains(placeSubFilter)) {
				filterName = key;
			}
		}

		return filterName;
	}

	/**
	 * The listener captures the place's values, so a tap opens that place whatever feed is loaded
	 * later.
	 */
	private View.OnClickListener createInfoIconOnClickListener(final String title, 
			final String placeId, final String note, final Activity activity){

		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				launchItineraryItemDetailActivity(activity, placeId, note, title);
			}
		};
	}

	public void showHideCategorySelectButton(final boolean hide,
			final ToggleButton categorySelectButton) {

		// With no categories, the button keeps the hidden state that setUpCategorySelectionView
		// gave it, whatever hide asks. This needs a loaded feed.
		if (itineraryDetailFeed.categories == null
				|| itineraryDetailFeed.categories.isEmpty())
			return;

		if (hide) {
			categorySelectButton.setVisibility(View.INVISIBLE);
		} else {
			categorySelectButton.setVisibility(View.VISIBLE);
		}
	}

	public void showHideFilterSelectionButton(final boolean hide,
			final ToggleButton filterSelectButton) {

		// With no filters, the button likewise stays hidden regardless of hide.
		if (itineraryDetailFeed.filters == null
				|| itineraryDetailFeed.filters.isEmpty())
			return;

		if (hide) {
			filterSelectButton.setVisibility(View.INVISIBLE);
		} else {
			filterSelectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Places are listed directly, so rows open the map or the detail screen, and sortedBy is never
	 * read.
	 */
	public void listPlacesAToZ(final TravelBeeMapActivity activity) {
		setUpListView(itineraryDetailFeed.getSortedPlaces(), activity, true, "sortby_atoz");
	}

	/**
	 * Category types are listed as labels; tapping one lists the places of that type.
	 */
	public void listPlacesByCategory(final TravelBeeMapActivity activity) {
		setUpListView(itineraryDetailFeed.getSortedCategoryTypes(),
				activity, false, "sortby_category");
	}
	

	/**
	 * Filter types are listed as labels; tapping one lists the places matching that preference.
	 */
	public void listPlacesByPreference(final TravelBeeMapActivity activity) {
		setUpListView(itineraryDetailFeed.getSortedFilterTypes(),
				activity, false, "sortby_pref");
	}
	
	/**
	 * Dates are listed as labels; tapping one lists the places on that date.
	 */
	public void listPlacesByDate(final TravelBeeMapActivity activity) {
		setUpListView(itineraryDetailFeed.getItineraryDates(),
				activity, false, "sortby_date");
	}

	
	/**
	 * The title extra carries the itinerary name from the current activity's own intent, while the
	 * place's title goes under itinerary_item_title.
	 */
	private void launchItineraryItemDetailActivity(Activity activity, String placeId, 
			String note, String title){
		Intent intent = new Intent(activity, TravelBeeItineraryDetailActivity.class);
		intent.putExtra("place_id", placeId);
		intent.putExtra("detail_note", note);
		intent.putExtra(
				"title",activity.getIntent().getStringExtra("itineraryName"));
		intent.putExtra("itinerary_item_title", title);
		activity.startActivity(intent);
	}
}
