/*
 * Fetches a program-state XML feed over HTTP on a background thread, parses it with a SAX handler
 * and posts the resulting feed to a caller's Handler as a Message. params must hold a Context, a
 * state string and a Handler, in that order. The server base and client key are read from
 * properties only while lxServerName is still null, then kept in fields.
 */
package dental.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import dental.feeds.find.ProgramStatesFeed;
import dental.parser.handlers.ProgramStatesHandler;

import ie.velvinor.lx.client.SimpleHttpClient;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.util.LXPropertiesUtil;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ProgramStateLookupAsyncTask extends AsyncTask {

	/**
	 * Filled in order with the server base, client id, state, and then the config parameter
	 * string, which is appended as extra query text after the final &.
	 */
	private static final String PROGRAM_STATE_URL_FRAGMENT = "%s/outaboutprograms.page?id=%s&st=%s&%s";
	private String clientId;
	private String lxServerName;
	
	@Override
	protected Object doInBackground(Object... params) {
		Context context = (Context)params[0];
		if (lxServerName == null) {
			try {
				String lxServer = LXPropertiesUtil.getProperty("lx.server", context);
				// Keeps everything before "/config", so "a/b/config/c" becomes "a/b". If "/config"
				// is absent, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException, which this catch does not handle.
				lxServerName = lxServer.substring(0, lxServer.indexOf("/config"));
				clientId = LXPropertiesUtil.getProperty("client.key", context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		SimpleHttpClient client = SimpleHttpClient.createSimpleHttpClient();
		String state = (String)params[1];
		String configParams;
		
		// Uses the default config parameters whenever the feed manager cannot supply them.
		try {
			configParams = LXFeedManager.getInstance(context).getConfigParams();
		} catch (Exception e) {
			e.printStackTrace();
			configParams = LXFeedManager.getDefaultConfigParams();
		}
		String url = String.format(PROGRAM_STATE_URL_FRAGMENT, lxServerName, clientId, state, configParams);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		ProgramStatesHandler handler = new ProgramStatesHandler();
		try {
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse(client.streamHttpGet(url), handler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The feed is read even when the fetch or parse threw, so the receiver gets whatever the
		// handler holds at that point.
		ProgramStatesFeed feed = (ProgramStatesFeed) handler.getFeed();

		Handler next = (Handler)params[2];  
		Message msg = new Message();
		msg.obj = feed;
		next.sendMessage(msg);

		return null;
	}
	
}
