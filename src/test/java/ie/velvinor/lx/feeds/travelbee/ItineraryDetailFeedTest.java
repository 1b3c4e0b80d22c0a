package ie.velvinor.lx.feeds.travelbee;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import ie.velvinor.lx.feeds.travelbee.ItineraryDetailFeed.Place;
import ie.velvinor.lx.model.travelbee.ItineraryDetailModel;
import ie.velvinor.lx.model.travelbee.TravelBeeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItineraryDetailFeedTest {

	@Test(timeout = 30000)
	public void sortsAndFiltersTheItineraryPlaces() throws Exception {
		LXStubServer.startDefault();
		Context context = RuntimeEnvironment.getApplication();
		String token = TravelBeeModel.getInstance(context).login("demo", "demo123", context);
		ItineraryDetailFeed feed = ItineraryDetailModel.createItineraryDetailModel(context)
				.loadItineraryDetail("101", token, null, context);

		assertEquals(Arrays.asList("Museums and galleries", "Parks", "Pubs", "Restaurants", "Tours"), feed.getSortedCategoryTypes());
		assertEquals(Arrays.asList("Anchor Inn", "Castle Library", "City Gallery", "Green Square Park", "Hop-on Bus Tour",
				"Quayside Kitchen", "The Cobbled Yard"), titles(feed.getSortedPlaces()));
		// a category is named by its label, places by its type
		assertEquals(Arrays.asList("Anchor Inn", "The Cobbled Yard"), titles(feed.getPlacesMatchingCategory("Pubs")));
		// a preference matches a place meeting any of its conditions
		assertEquals(Arrays.asList("Access", "Budget", "Family", "Music"), feed.getSortedFilterTypes());
		assertEquals(Arrays.asList("Green Square Park", "Hop-on Bus Tour"), titles(feed.getPlacesMatchingPreference("Family")));
		assertEquals(Arrays.asList("Castle Library", "City Gallery"), titles(feed.getPlacesMatchingPreference("Access")));
		// a day keeps the itinerary's order
		assertEquals(Arrays.asList("2012-05-03", "2012-05-04", "2012-05-05"), feed.getItineraryDates());
		assertEquals(Arrays.asList("Quayside Kitchen", "City Gallery", "The Cobbled Yard"), titles(feed.getPlacesMatchingDate("2012-05-03")));
	}

	private static List<String> titles(List<Place> places) {
		List<String> titles = new ArrayList<String>();
		for (Place place : places) {
			titles.add(place.title);
		}
		return titles;
	}
}
