package ie.velvinor.lx.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dental.feeds.find.OutAndAboutSearchConfigFeed;
import dental.parser.handlers.OutAndAboutSearchConfigHandler;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LXFeedParserTest {

	@Test(timeout = 30000)
	public void feedFetchedFromTheWebIsReadBackFromTheCache() throws Exception {
		LXStubServer server = LXStubServer.startDefault();
		Context context = RuntimeEnvironment.getApplication();
		String url = server.base() + "/feeds/findconfig?t=1&lcs=off&ln=en&os=android&vr=1.0";
		assertEquals(server.base() + "/find/search?x=1", parse(url, true, context).searchUrl);

		server.stop();
		try {
			OutAndAboutSearchConfigFeed cached = parse(url, false, context);
			assertEquals(server.base() + "/find/search?x=1", cached.searchUrl);
			assertEquals(5, cached.specialties.size());
			assertEquals("NY", cached.getStateById("3"));
			assertTrue(cached.states.get(2).isProgramState);
			assertEquals("Yes", cached.accepting.get(1).name);
		} finally {
			LXStubServer.startDefault();
		}
	}

	private static OutAndAboutSearchConfigFeed parse(String url, boolean fromWeb, Context context) throws Exception {
		LXFeedParser parser = new LXFeedParser();
		parser.setHandler(new OutAndAboutSearchConfigHandler());
		return (OutAndAboutSearchConfigFeed) parser.getFeedData(url, fromWeb, context);
	}
}
