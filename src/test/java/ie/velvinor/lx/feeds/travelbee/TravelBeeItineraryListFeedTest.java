package ie.velvinor.lx.feeds.travelbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ie.velvinor.lx.model.travelbee.TravelBeeModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TravelBeeItineraryListFeedTest {

	@Test(timeout = 30000)
	public void groupsTheSignedInUsersItinerariesPerTab() throws Exception {
		LXStubServer.startDefault();
		Context context = RuntimeEnvironment.getApplication();
		TravelBeeModel model = TravelBeeModel.getInstance(context);
		TravelBeeItineraryListFeed feed = model.loadItineraryList(model.login("demo", "demo123", context), context);

		LinkedHashMap<String, List<ItineraryItem>> personal = feed.getItineraryItemsByTab("Personal");
		assertEquals(Arrays.asList("Upcoming trips", "Past trips"), Arrays.asList(personal.keySet().toArray()));
		assertEquals("Dublin Weekend", personal.get("Upcoming trips").get(0).name);
		assertEquals("", personal.get("Past trips").get(0).de);
		LinkedHashMap<String, List<ItineraryItem>> friend = feed.getItineraryItemsByTab("Friend");
		assertEquals(Arrays.asList("Anna Walsh"), Arrays.asList(friend.keySet().toArray()));
		assertEquals("201", friend.get("Anna Walsh").get(0).iid);
		assertEquals("anna", feed.faceBookFriendList);
		assertEquals(1, feed.getItineraryItemsByTab("Concierge").size());
		assertTrue(feed.getItineraryItemsByTab("Unknown").isEmpty());
	}

	@Test(timeout = 30000)
	public void aWrongPasswordIsRefused() throws Exception {
		LXStubServer.startDefault();
		Context context = RuntimeEnvironment.getApplication();
		assertNull(TravelBeeModel.getInstance(context).login("demo", "wrong", context));
	}
}
