/*
 * Base model that turns a feed key into a URL through the shared feed manager's link map. It then
 * parses the response with an LX feed parser. The generic getFeedData overloads create a handler
 * by reflection, from a format or a class, and install it on the parser before each fetch. Config
 * requests use the "Config" link and pass the current connectivity to the parser; ordinary
 * requests pass false, and the FromWeb variants pass true or the connectivity. The handler stays
 * set on the parser until the next call replaces it.
 */
package ie.velvinor.lx.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import ie.velvinor.lx.activities.ActivityController;
import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.feeds.LXFeedManager;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.parser.LXFeedParser;
import ie.velvinor.lx.parser.handlers.LXHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LXModel {

	protected LXFeedParser feedParser;
	protected LXFeed currentFeed;
	/**
	 * Static, so every model shares one feed manager. The first model constructed creates it.
	 */
	protected static LXFeedManager lxFeedManager;
	private final Context context;
	
	/**
	 * Link-map key used for every config fetch, whatever feedLinkKey is given.
	 */
	public final static String CONFIG = "Config";
	
	public LXModel(Context context) throws Exception {
		this.context = context;
		if (lxFeedManager == null) {
			lxFeedManager = LXFeedManager.getInstance(context);
		}
		// Always true in this constructor because fields start null. Subclasses then replace this
		// parser with their own.
		if (feedParser == null) {
			feedParser = new LXFeedParser();
		}
	}

	/** the context the model was made with, for reading the settings */
	public Context getContext() {
		return context;
	}

	public InputStream getResourceAsStream(String url) throws Exception{
		return feedParser.getResourceAsStream(url);
	}

	/**
	 * The text of the answer at the URL, read as UTF-8, or null when it does not answer 200.
	 */
	public String getText(String url) throws Exception {
		// A null stream gives null. Otherwise all bytes are collected in 4096-byte chunks before
		// UTF-8 decoding, so a multibyte character split across two reads still decodes correctly.
		// The finally block closes the stream even when a read throws.
		InputStream in = getResourceAsStream(url);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Clears the stored feed so the next access must fetch again.
	 */
	public void reset(){
		currentFeed = null;
	}
	
	/**
	 * True only when there is an active network that is connected or connecting; with no active
	 * network it returns false.
	 */
	public static boolean online(Context context){
    	
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        boolean isOnline = false;
        
        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
                isOnline = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        
        
        return isOnline;
	}
	

	public LXFeed getFeedData(String feedLinkKey, Context context, FormatEnum format) throws Exception {
		// A null key is recovered from the stored activity title, and the application is reloaded
		// before the fetch continues with that key.
		if(feedLinkKey == null) {
			Log.i("LXModel", "FeedLinkKey is null. Reloading application and retrieving stored feedlinkkey");
			feedLinkKey = ActivityController.getCurrentStoredActivityTitle(context);
			lxFeedManager.getInstance(context).reloadApplication(false);
			Log.i("LXModel", "Retrieved stored activity title "+feedLinkKey);
			
		}

		return getFeedData(feedLinkKey, context, format, false);
	}

	public LXFeed getFeedData(String feedLinkKey, Context context, Class handlerClazz) throws Exception {
		return getFeedData(feedLinkKey, context, handlerClazz, false);
	}

	/**
	 * Only this overload logs a null result and stamps the key onto a non-null feed as feedLink.
	 */
	public LXFeed getFeedData(String feedLinkKey, Context context, FormatEnum format, boolean isConfig) throws Exception {
		Log.i("LXModel","Getting Feed Data for "+feedLinkKey+" with url "+ lxFeedManager.FEED_LINK_MAP.get(feedLinkKey));                   
		
		LXFeed feed;
		
		feedParser.setHandler(getFormatSaxHandler(format));
		
		if (isConfig) {
			feed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(CONFIG), 
					online(context), context);
		} else {
			feed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey),
					false, context);
		}
		if (feed == null) {
			Log.w("LXModel","LXFeed is null "+format + ", feedLinkKey "+feedLinkKey + " isConfig "+isConfig);
		} else {
			feed.feedLink = feedLinkKey;
		}
		return feed;
	}	
	
	/**
	 * Same routing as the format overload, but it neither logs a null result nor sets feedLink.
	 */
	public LXFeed getFeedData(String feedLinkKey, Context context, Class handlerClazz, boolean isConfig) throws Exception {
		LXFeed feed;
		
		feedParser.setHandler(getFormatSaxHandler(handlerClazz));
		
		if (isConfig) {
			feed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(CONFIG), 
					online(context), context);
		} else {
			feed = feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey),
					false, context);
		}

		return feed;
	}	
	
	public LXFeed getFeedDataFromWeb(String feedLinkKey, Context context, FormatEnum format) throws Exception {
		feedParser.setHandler(getFormatSaxHandler(format));
		
		// Passes true to the parser regardless of connectivity, whereas the class-based variant
		// below passes online(context).
		return feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), true, context);
	}
	
	public LXFeed getFeedDataFromWeb(String feedLinkKey, Context context, Class handlerClazz) throws Exception {
		
		feedParser.setHandler(getFormatSaxHandler(handlerClazz));
		
		return feedParser.getFeedData(lxFeedManager.FEED_LINK_MAP.get(feedLinkKey), online(context), context);
	}
	
	/**
	 * Instantiates the format's handler class through its no-arg constructor. On a reflection
	 * failure it prints the trace and returns null, and that null is then set on the parser.
	 */
	private LXHandler getFormatSaxHandler(FormatEnum format) {
		LXHandler handler = null;
		
		try {
			handler = (LXHandler) Class.forName(format.saxHandlerClazz.getName()).newInstance();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return handler;
	}

	private LXHandler getFormatSaxHandler(Class handlerClazz) {
		LXHandler handler = null;
		
		try {
			// The binary name resolves nested handlers too; ones without an accessible no-arg
			// constructor yield null.
			handler = (LXHandler) Class.forName(handlerClazz.getName()).newInstance();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return handler;
	}
}
