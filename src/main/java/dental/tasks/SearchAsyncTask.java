/*
 * Runs a provider search off the main thread. It takes SearchParameters and a Context, builds the
 * query URL through the parameters, streams and SAX-parses the response, and posts the feed to the
 * Handler stored in the parameters.
 */
package dental.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dental.feeds.find.SearchResultsFeed;
import dental.parser.handlers.SearchResultsHandler;

import ie.velvinor.lx.client.SimpleHttpClient;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SearchAsyncTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object... params) {

		// The Context has to be set before getSearchUrl is called, because that method uses it to
		// load the config parameters.
		SearchParameters searchParameters = (SearchParameters)params[0];
		Context context = (Context)params[1];
		searchParameters.setContext(context);
		Message msg = new Message();
		
		if (searchParameters.hasInvalidCoordinates()) {
			// A what of -1 marks a search that was skipped because coordinates were missing, and
			// obj stays null.
			msg.what = -1;
		} else {
			SimpleHttpClient client = SimpleHttpClient.createSimpleHttpClient();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SearchResultsHandler handler = new SearchResultsHandler();
			try {
				SAXParser saxParser = spf.newSAXParser();
				Log.d("SearchAsyncTask", "Executing search url " + searchParameters.getSearchUrl());
				saxParser.parse(client.streamHttpGet(searchParameters.getSearchUrl()), handler);
			} catch (Exception e) {
				// Errors are only logged. A failed search sends a null feed, which the receiver
				// reports as an error.
				e.printStackTrace();
			}
			SearchResultsFeed feed = (SearchResultsFeed) handler.getFeed();
			// Links the feed back to the parameters of the search that produced it.
			if (feed != null)
				feed.searchParameters = searchParameters;
			msg.obj = feed;
		}
		// Exactly one message is sent in every case: the -1 marker, a parsed feed, or a null feed.
		Handler next = searchParameters.getHandler();
		next.sendMessage(msg);
		return null;
	}
	
}
