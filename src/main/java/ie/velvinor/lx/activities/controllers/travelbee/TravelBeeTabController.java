package ie.velvinor.lx.activities.controllers.travelbee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aldalin.mobile.R;

import ie.velvinor.lx.TravelBeeTabActivity;
import ie.velvinor.lx.feeds.travelbee.ItineraryItem;
import ie.velvinor.lx.feeds.travelbee.TravelBeeItineraryListFeed;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;
import ie.velvinor.lx.util.DateUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Controls the workflow for the travel bee activity.
 */
public class TravelBeeTabController {

	/**
	 * The itinerary tabs, in display order, with their icons when selected and not.
	 */
	public enum TabIcons {
		Personal(R.drawable.personal_icon_on, R.drawable.personal_icon_off),
		Friend(R.drawable.friends_icon_on, R.drawable.friends_icon_off),
		Premium(R.drawable.premium_icon_on, R.drawable.premium_icon_off),
		Community(R.drawable.community_icon_on, R.drawable.community_icon_off),
		Concierge(R.drawable.concierge_icon_on, R.drawable.concierge_icon_off);

		public final int onIcon;
		public final int offIcon;

		TabIcons(int onIcon, int offIcon) {
			this.onIcon = onIcon;
			this.offIcon = offIcon;
		}
	}

	// the model
	private TravelBeeModel travelBeeModel;
	// feed for itinerary list listings
	private TravelBeeItineraryListFeed travelBeeItineraryListFeed;

	/**
	 * Class constructor.
	 * 
	 * @param activity
	 * @throws Exception
	 */
	public TravelBeeTabController(Activity activity) throws Exception {
		// The constructor throws if the model cannot be obtained; the feed is read once here, so
		// later renders use this same feed instance.
		travelBeeModel = TravelBeeModel.getInstance(activity);
		travelBeeItineraryListFeed = travelBeeModel.getFeed();
	}

	/**
	 * Renders the itinerary list listings in UI view by getting from the keySet of the defined
	 * itineraryItemsMap.
	 * 
	 * @param activity
	 * 			the main activity
	 * @param tab
	 * 			the currently selected tab
	 * @throws Exception
	 */
	public void renderItineraryListings(final Activity activity, final String tab) throws Exception {
		// get the full itinerary list from the feed
		LinkedHashMap<String, List<ItineraryItem>> itineraryItemsMap = travelBeeItineraryListFeed.getItineraryItemsByTab(tab);
		// Iteration follows the LinkedHashMap insertion order, so groups appear in the order the
		// feed built them.
		Set<String> keySet = itineraryItemsMap.keySet();
		
		// get the base layout for all the listings
		ViewGroup listingGroupLayout = (ViewGroup) activity.findViewById(R.id.itineraryListingsLayout);
		// remove all the current views
		listingGroupLayout.removeAllViews();
		
		// Only the first non-empty group keeps the powered-by logo visible. Empty groups are
		// skipped before this flag is set, so they never claim the logo.
		boolean haveDrawnPoweredByLogo = false;
		
		// render the appropriate content
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
			ViewGroup singleListingViewGroup = (ViewGroup) inflater.inflate(R.layout.itinerary_listing_single, null);
			String label = iterator.next();
			final TextView itineraryLabel = (TextView) singleListingViewGroup.findViewById(R.id.itineraryLabel);
			LinearLayout listingLayout = (LinearLayout) singleListingViewGroup.findViewById(R.id.itineraryListing);
			// draw each itinerary listings
			List<ItineraryItem> itineraryItems = itineraryItemsMap
					.get(label);
			if (itineraryItems == null || itineraryItems.isEmpty())
			{
				// No group view is added for a missing or empty list, so its label is not shown at
				// all.
				continue;
			}	
			for (int i = 0; i < itineraryItems.size(); i++) {
				// label of the itinerary in this overall group
				itineraryLabel.setText(label);
				
				// Final so each row's click listener keeps its own item rather than the last one
				// in the loop.
				final ItineraryItem itineraryItem = itineraryItems.get(i);
				
				// inflate the itineray list row layout
				ViewGroup singleListingRowViewGroup = (ViewGroup) inflater
						.inflate(R.layout.itinerary_listing_row, null);
				
				// set on click to launch the map view
				singleListingRowViewGroup.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(activity,
								ie.velvinor.lx.TravelBeeMapActivity.class);
						// set the passed in intent param for itinerary id
						intent.putExtra("iid", itineraryItem.iid);
						// set the action bar title
						intent.putExtra("title", ((TravelBeeTabActivity)activity).getFormatTitle());
						// set the itinerary name
						intent.putExtra("itineraryName", itineraryItem.name);
						// The friends list is attached only on the Friend tab; other tabs start
						// the map without it.
						if (TabIcons.Friend.name().equals(tab)){
							// set the friends list
							intent.putExtra("fb_friends_list", travelBeeItineraryListFeed.faceBookFriendList);	
						}
						activity.startActivity(intent);
					}
				});
				
				// textView for the listing label
				TextView singleListingRowLabel = (TextView) singleListingRowViewGroup
						.findViewById(R.id.listingLabel);
				// get the label text, if it's not null set it to take 25 of the string if req'd
				String name = itineraryItem.name;
				// Names longer than 25 characters are cut to the first 25; null passes through to
				// setText.
				if(name != null && name.length() > 25){
					name = name.substring(0, 25);
				}
				singleListingRowLabel.setText(name);
				// textView for the dates
				TextView itineraryDate = (TextView) singleListingRowViewGroup
						.findViewById(R.id.listingDate);
				// get the dates
				String startDate;
				if(itineraryItem.startDate != null && itineraryItem.startDate.length() > 0){
					startDate = DateUtil.localizeTripPlannerDate(itineraryItem.startDate,activity);
				}
				else{
					startDate = "";
				}
				String endDate;
				if (itineraryItem.endDate != null && itineraryItem.endDate.length() > 0){	
					endDate = DateUtil.localizeTripPlannerDate(itineraryItem.endDate,activity);
				}
				else{
					endDate = "";
				}
				
				// A missing end shows as "?". Start "3 May" with no end gives "3 May - ?". When
				// both dates are missing the label is empty.
				String dateString = "";
				if(startDate.length() > 0 || endDate.length() > 0 ){
					dateString = (startDate.length() > 0 ?  startDate : "?")  
					+ " - " + (endDate.length() > 0 ? endDate : "?");
				}
				// set the date label
				itineraryDate.setText(dateString);	
				// if this is the last item in the listing, remove the divider
				if(i == itineraryItems.size()-1){
					// The divider is hidden only on the last row, so rows are separated but the
					// group's bottom has no trailing line.
					View divider = singleListingRowViewGroup.findViewById(R.id.listingDivider);
					// hide!
					divider.setVisibility(View.GONE);
				}
				// add to the view
				listingLayout.addView(singleListingRowViewGroup);				
			}	
			// remove the "powerered by logo"?
			if (haveDrawnPoweredByLogo){
				ImageView logoView = (ImageView)singleListingViewGroup.findViewById(R.id.listingsPoweredByTB);
				// INVISIBLE rather than GONE keeps the logo's space, so every group lays out at
				// the same height.
				logoView.setVisibility(View.INVISIBLE);
			}
			// before adding set the have drawn flag to true
			// we need to know if we have drawn one or more add's before,
			// if so don't draw the logo again in subsequent renders
			haveDrawnPoweredByLogo = true;
			// add to the group list layout
			listingGroupLayout.addView(singleListingViewGroup);
		}
	}
}
