/*
 * Fetches raw feed data and wraps it in LXData for subclasses that parse it. The HTTP data source
 * is created on the first fetch unless one was set with setHttpDao beforehand. One variant returns
 * the web stream directly. The context variant first saves the stream to the cache and returns a
 * stream read back from the cache, and getFeedFromFileSystem reads only the cache.
 */
package ie.velvinor.lx.parser;

import android.content.Context;
import android.util.Log;

import ie.velvinor.lx.ILXDAO;
import ie.velvinor.lx.LXData;
import ie.velvinor.lx.LXHttpDAO;
import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.parser.handlers.LXHandler;
import ie.velvinor.lx.util.CacheUtils;

import java.io.InputStream;

public abstract class BaseFeedParser {
	protected LXHandler handler;

	private ILXDAO httpDao;

	public LXData getRawFeed(String rawFeedURL) throws Exception {
		InputStream stream = null;
		LXData ret = null;

		try {
			if (httpDao == null) {
				httpDao = new LXHttpDAO();
			} // end if
			// The cast requires the data source to return an InputStream for a URL; anything else
			// throws ClassCastException.
			stream = (InputStream) httpDao.getData(rawFeedURL);

			ret = new LXData<InputStream>();
			ret.setData(stream);

		} catch (Exception e) {
			throw e;
		} // end try

		return ret;
	}

	public LXData getRawFeed(String rawFeedURL, Context context) throws Exception {
		InputStream stream = null;
		LXData ret = null;

		try {
			Log.i("BaseFeedParser", "Reading raw data from web for url " + rawFeedURL);

			if (httpDao == null) {
				httpDao = new LXHttpDAO();
			} // end if
			stream = (InputStream) httpDao.getData(rawFeedURL);
			
			boolean cachedFile = CacheUtils.saveFileToCache(stream, rawFeedURL, context);
			// When saving to the cache reports failure, ret stays null, so the caller gets null
			// rather than an exception.
			if (cachedFile) {
				ret = new LXData<InputStream>();
				ret.setData(CacheUtils.readFileFromCache(rawFeedURL, context)); 
			} // end if
		} catch (Exception e) {
			throw e;
		} // end try
		return ret; 
	}
	
	public LXData getFeedFromFileSystem(String rawFeedURL, Context context) throws Exception {
		LXData ret = null;
		
		ret = new LXData<InputStream>();
		// There is no web fallback here, and whatever the cache read returns is wrapped as it is.
		ret.setData(CacheUtils.readFileFromCache(rawFeedURL, context));
		
		return ret;
	}
	
	abstract public Object getResourceAsStream(String URL) throws Exception;

	abstract public LXFeed getFeedData(String URL, Context context) throws Exception;
	
	public void setHttpDao(ILXDAO dao) {
		httpDao = dao;
	}

	public void setHandler(LXHandler handler) {
		 this.handler = handler;
	}
}
