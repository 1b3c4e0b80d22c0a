/*
 * Parses the stub server's Out and About feed through LXFeedParser and OutAndAboutHandler, then
 * checks the primary location, which categories have places, the sub-category grouping and one
 * place's fields. A place marked as reviewed then has its review looked up by phone number through
 * YelpUtils, and a number the service lacks makes that lookup throw.
 */
package ie.velvinor.lx.parser.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.Location;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeed;
import ie.velvinor.lx.model.LXModel;
import ie.velvinor.lx.model.YelpResponse;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.util.YelpUtils;

import java.util.ArrayList;
import java.util.Arrays;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The simple Out and About tab's feed as its screen reads it, and the reviews of a reviewed place.
 */
@RunWith(RobolectricTestRunner.class)
public class OutAndAboutFeedTest {

	@Test(timeout = 30000)
	public void placesComeByCategoryAndSubCategoryWithTheirReviews() throws Exception {
		String base = LXStubServer.startDefault().base();
		Context context = RuntimeEnvironment.getApplication();
		LXFeedParser parser = new LXFeedParser();
		parser.setHandler(new OutAndAboutHandler());
		OutAndAboutFeed feed = (OutAndAboutFeed) parser.getFeedData(base + "/feeds/outandabout?t=1&lcs=off&ln=en", context);

		Location primary = feed.getPrimaryLocation();
		assertEquals("Quayside Hotel", primary.getTitle());
		assertEquals(CategoryEnum.Properties.name(), primary.getCategory());
		// A place's image URL is its base URL followed by its custom image name.
		assertEquals(base + "/images/oa_hotel_pin.png", primary.getBaseUrl() + primary.getCustomImage());
		assertEquals("k", feed.getDistanceMetric());
		for (CategoryEnum shown : new CategoryEnum[] {CategoryEnum.Culture, CategoryEnum.Food, CategoryEnum.Bar, CategoryEnum.Transport, CategoryEnum.Properties}) {
			assertTrue(shown.name(), feed.hasLocations(shown));
		}
		// A category without places gives false from hasLocations, and Sport gives null, not an
		// empty list.
		assertFalse(feed.hasLocations(CategoryEnum.Emergency));
		assertNull(feed.getDefaultCategorySpecificLocations(CategoryEnum.Sport));

		assertEquals(3, feed.getDefaultCategorySpecificLocations(CategoryEnum.Culture).size());
		assertTrue(feed.hasSubCategories("Culture"));
		assertFalse(feed.hasSubCategories("Food"));
		// The sub-category keys come back in the order Museums, Galleries.
		assertEquals(Arrays.asList("Museums", "Galleries"), new ArrayList<String>(feed.getCategorySubCategoryKeys(CategoryEnum.Culture)));
		assertEquals("National Gallery of Ireland", feed.geSubCategorySpecificLocations(CategoryEnum.Culture, "Galleries").get(0).getTitle());

		Location bistro = feed.getDefaultCategorySpecificLocations(CategoryEnum.Food).get(0);
		assertEquals("Restaurants", bistro.getCategoryLabel());
		assertEquals("21 Ormond Quay Lower, Dublin 1", bistro.getAddress());
		// The reviews field holds "yes" for a reviewed place, and its phone number is the key for
		// the review lookup.
		assertEquals("yes", bistro.getReviews());
		LXModel model = new LXModel(context);
		// The review gives the count, the star image served by the stub, and the mobile page URL.
		YelpResponse review = YelpUtils.getYelpReview(bistro.getPhoneNumber(), model);
		assertEquals(87, review.getReviewCount());
		assertEquals(base + "/images/yelp_stars_4.png", review.getRatingImageUrl());
		assertEquals("http://m.yelp.example/biz/liffey-bistro-dublin", review.getMobileUrl());
		// a number the service does not know has no review to show
		assertThrows(Exception.class, () -> YelpUtils.getYelpReview(feed.getPrimaryLocation().getPhoneNumber(), model));
	}
}
