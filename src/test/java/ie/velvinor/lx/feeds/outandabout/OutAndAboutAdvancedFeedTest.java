package ie.velvinor.lx.feeds.outandabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.OutAndAboutAdvancedHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Categories and Features feeds from the stand-in, and the places the chosen filters leave.
 */
@RunWith(RobolectricTestRunner.class)
public class OutAndAboutAdvancedFeedTest {

	private static OutAndAboutAdvancedFeed parse(String feed) throws Exception {
		LXFeedParser parser = new LXFeedParser();
		parser.setHandler(new OutAndAboutAdvancedHandler());
		return (OutAndAboutAdvancedFeed) parser.getFeedData(LXStubServer.startDefault().base() + "/feeds/" + feed, RuntimeEnvironment.getApplication());
	}

	private static List<String> titles(List<? extends Location> locations) {
		List<String> titles = new ArrayList<String>();
		for (Location location : locations) {
			titles.add(location.getTitle());
		}
		return titles;
	}

	@Test(timeout = 30000)
	public void selectedCategoriesGiveTheirPlacesAndSubCategories() throws Exception {
		OutAndAboutAdvancedFeed feed = parse("categories?t=1&lcs=off&ln=en");
		feed.isCategoriesFeed = true;
		assertEquals("1", feed.defaultView);
		assertEquals(LXStubServer.startDefault().base() + "/imagecache?x=1", feed.imageCacheUrl);
		assertEquals("Quayside Hotel", feed.getBaseLocation().getTitle());
		assertEquals(4, feed.getOutAndAboutCategories().size());
		assertEquals("9", feed.getMatchingResults());

		feed.addToSelectedFilterList("3");
		feed.addToSelectedFilterList("4");
		List<OutAndAboutLocation> inView = feed.getLocationsMatchingSelectedFilters();
		assertEquals(Arrays.asList("St Stephen's Green", "Merrion Square Park", "Grafton Street"), titles(inView));
		assertEquals("Outdoors", feed.getSelectedOutAndAboutCategories(inView).get(0).title);
		// categories without sub-categories give no "Other" row
		assertFalse(feed.hasLocationsWithoutSubCategory(inView));

		feed.removeFromSelectedFilterList("3");
		feed.removeFromSelectedFilterList("4");
		feed.addToSelectedFilterList("1");
		inView = feed.getLocationsMatchingSelectedFilters();
		assertEquals("4", feed.getMatchingResults());
		OutAndAboutCategory food = feed.getCategoryById("1");
		assertEquals("Cafés", food.outAndAboutSubCategories.get(1).title);
		assertEquals(Arrays.asList("Liffey Bistro", "Harbour Chowder House"), titles(feed.getLocationsMatchingSubCategory("11", inView)));
		assertTrue(feed.hasLocationsWithoutSubCategory(inView));
		List<OutAndAboutLocation> other = feed.getLocationsWithoutSubCategory("1", inView);
		assertEquals(Arrays.asList("Market Food Hall"), titles(other));
		assertEquals("cat_food_pin.png", feed.getPinImageForCategory(other.get(0).getCategory()));
		assertEquals("cat_food.png", other.get(0).getDefaultDetailImage());
	}

	@Test(timeout = 30000)
	public void selectedFeaturesGiveThePlacesHavingAllOfThem() throws Exception {
		OutAndAboutAdvancedFeed feed = parse("features?t=1&lcs=off&ln=en");
		assertEquals("Wi-Fi", feed.getOutAndAboutFeatures().get(0).name);
		feed.addToSelectedFilterList("1");
		feed.addToSelectedFilterList("3");
		List<OutAndAboutLocation> inView = feed.getLocationsMatchingSelectedFilters();
		assertEquals(Arrays.asList("Liffey Bistro", "Quayside Spa"), titles(inView));
		assertEquals(feed.getBaseUrl() + "ftr_access.png", feed.getFilterImageUrlMatchingId(inView.get(1).getFeatures().get(2)));
		assertNull(feed.getFilterImageUrlMatchingId("9"));
		assertEquals("oa_default_pin.png", inView.get(0).getDefaultImage());

		feed.removeFromSelectedFilterList("1");
		assertEquals("5", feed.getMatchingResults());
	}
}
