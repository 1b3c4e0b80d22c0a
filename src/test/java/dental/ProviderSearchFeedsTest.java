package dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import dental.feeds.find.OutAndAboutSearchConfigFeed;
import dental.feeds.find.Program;
import dental.feeds.find.ProgramStatesFeed;
import dental.feeds.find.SearchResult;
import dental.feeds.find.SearchResultsFeed;
import dental.parser.handlers.OutAndAboutSearchConfigHandler;
import dental.parser.handlers.ProgramStatesHandler;
import dental.parser.handlers.SearchResultsHandler;
import dental.tasks.SearchParameters;
import dental.utils.StateUtil;

import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.LXHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider search's answers from the stand-in: the programs of the user's state, and the
 * providers matching a search.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSearchFeedsTest {

	private static LXFeed parse(LXHandler handler, String url) throws Exception {
		LXFeedParser parser = new LXFeedParser();
		parser.setHandler(handler);
		return parser.getFeedData(url, RuntimeEnvironment.getApplication());
	}

	private static OutAndAboutSearchConfigFeed searchConfig() throws Exception {
		return (OutAndAboutSearchConfigFeed) parse(new OutAndAboutSearchConfigHandler(), LXStubServer.startDefault().base() + "/feeds/findconfig?t=1");
	}

	@Test(timeout = 30000)
	public void theUsersStateGivesItsPrograms() throws Exception {
		String base = LXStubServer.startDefault().base();
		String stateId = searchConfig().getStateIdByState(StateUtil.getAbbreviatonForStateName("New York"));
		ProgramStatesFeed feed = (ProgramStatesFeed) parse(new ProgramStatesHandler(), base + "/lx/outaboutprograms.page?id=101&st=" + stateId + "&ln=en&os=android&vr=1.0");
		List<String> names = new ArrayList<String>();
		for (Program program : feed.programs) {
			names.add(program.name);
		}
		assertEquals(Arrays.asList("Medicaid", "CHIP", "Dental PPO"), names);
		assertEquals("10", feed.programs.get(0).id);
	}

	@Test(timeout = 30000)
	public void aSearchGivesOnlyTheMatchingProvidersGroupedByOffice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// from Grand Central: Medicaid, general dentists accepting new patients, within 5 miles
		SearchParameters parameters = new SearchParameters(searchConfig().searchUrl, "5 miles", "40.7527", "-73.9772", "10", "1", "1", null);
		parameters.setContext(context);
		SearchResultsFeed feed = (SearchResultsFeed) parse(new SearchResultsHandler(), parameters.getSearchUrl());

		assertEquals("Yes", feed.allResultsReturned);
		assertEquals("Dentists", feed.outAndAboutCategory.title);
		assertEquals(2, feed.searchResults.size());
		List<?> office = (List<?>) feed.searchResults.get(0);
		assertSame(((SearchResult) office.get(0)).searchResultLocation, ((SearchResult) office.get(1)).searchResultLocation);
		assertEquals("40.7527", ((SearchResult) office.get(0)).searchResultLocation.latitude);
		List<String> names = new ArrayList<String>();
		for (Object result : feed.getAllResults()) {
			names.add(((SearchResult) result).name);
		}
		assertEquals(Arrays.asList("Dr. Maria Lopez", "Dr. Ruth Adler", "Dr. Ethan Cole"), names);
		SearchResult cole = (SearchResult) feed.searchResults.get(1);
		assertEquals("210 West 23rd Street", cole.address);
		assertFalse(cole.isPartOfGroup);
		assertEquals("3", cole.searchResultLocation.stateId);
	}
}
