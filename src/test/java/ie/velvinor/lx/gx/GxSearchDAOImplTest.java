package ie.velvinor.lx.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The group search over the group configuration's locations, loaded into the app database.
 */
@RunWith(RobolectricTestRunner.class)
public class GxSearchDAOImplTest {

	private static List<String> values(List<GxSearchItem> items) {
		List<String> values = new ArrayList<String>();
		for (GxSearchItem item : items) {
			values.add(item.itemValue);
		}
		return values;
	}

	@Test(timeout = 30000)
	public void levelsDrillDownToTheAppOfALocation() throws Exception {
		LXStubServer.startDefault();
		Context context = RuntimeEnvironment.getApplication();
		LXFeedManager manager = LXFeedManager.getInstance(context);
		// the group's own client
		LXFeedManager.clientKey = "100";
		try {
			GxSearchDAOImpl dao = new GxSearchDAOImpl(context);
			assertEquals("City", dao.getSearchCriteriaForSearchLevel(1).label);
			assertNull(dao.getSearchCriteriaForSearchLevel(2));

			List<GxSearchItem> countries = dao.findValuesWithButtonOrigLabel("country", GxSearchLevelEnum.GX_LEVEL_1.index, null);
			assertEquals(Arrays.asList("France", "Ireland"), values(countries));
			assertEquals(Collections.emptyMap(), countries.get(1).associatedValues);

			GxSearchLevelEnum child = GxSearchLevelEnum.getChildSearchLevel(GxSearchLevelEnum.GX_LEVEL_1.index);
			List<GxSearchItem> cities = dao.findValuesForItemListSelection("Ireland", child.index, countries.get(1).associatedValues);
			assertEquals(Arrays.asList("Cork", "Dublin", "Galway"), values(cities));
			assertEquals("Ireland", cities.get(1).associatedValues.get("sl1_value"));
			assertEquals("102", dao.findAppIdForLocation(cities.get(1).itemValue, child.index));

			assertEquals(Arrays.asList("Lyon", "Paris"), values(dao.findValuesWithButtonOrigLabel("city", 2, new String[] {"France"})));
			List<Location> france = dao.findAllLocationsByCriteria("France", 1);
			assertEquals(2, france.size());
			assertEquals(105, france.get(0).getAppId());
			assertEquals(5, dao.findAllLocations().size());
		} finally {
			manager.reset();
		}
	}
}
