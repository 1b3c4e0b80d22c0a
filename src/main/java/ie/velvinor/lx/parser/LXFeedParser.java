package ie.velvinor.lx.parser;

import android.content.Context;

import ie.velvinor.lx.LXData;
import ie.velvinor.lx.feeds.LXFeed;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LXFeedParser extends BaseFeedParser {
	
	/**
	 * Obtain a feed model for the given raw feed URL
	 */
	@Override
	public LXFeed getFeedData(String rawFeedURL, Context context) throws Exception {
		// Get reference to a SAXParser
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		// Each call gets a fresh parser, and external entities are turned off before any feed is
		// parsed.
		disableExternalEntities(parser);
		
		LXData raw;
		
		// Get the raw feed and parse it
		try {
			raw = getRawFeed(rawFeedURL, context);
			// setHandler must have been given a DefaultHandler first; the returned feed is
			// whatever that handler built.
			parser.parse(raw.getData(), (DefaultHandler) handler);
		} catch (Exception e) {
			throw e;
		} // end try

		// Return the parsed feed object
		return handler.getFeed();	
	}

	public LXFeed getFeedData(String rawFeedURL, boolean fromWeb, Context context) throws Exception {
		// Get reference to a SAXParser
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		disableExternalEntities(parser);
		
		LXData raw;
		
		// Get the raw feed and parse it
		try {
			
			// With fromWeb false only the cache is read, and nothing is fetched.
			if (!fromWeb) {
				raw = getFeedFromFileSystem(rawFeedURL, context);
			} else {
				raw = getRawFeed(rawFeedURL, context);
			}

			parser.parse(raw.getData(), (DefaultHandler) handler);
		} catch (Exception e) {
			throw e;
		} // end try

		// Return the parsed feed object
		return handler.getFeed();	
	}
	
	
	/**
	 * Obtain a feed model for the given raw feed URL
	 * Checks in fileSystem for file and attempts
	 * to read it from there first. Only if not existing
	 * on filesystem, reads from the web
	 */
	public LXFeed getOrLoadFeedData(String rawFeedURL, Context context) throws Exception {
		// Get reference to a SAXParser
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		disableExternalEntities(parser);
		
		LXData raw = null;
		
		
		// A failed cache read is only logged, so the network fallback below still runs.
		try {
			raw = getFeedFromFileSystem(rawFeedURL, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This covers both a missing cache entry and a failed read; the network copy is then
		// cached by getRawFeed.
		if (raw == null || raw.getData() == null) {
			raw = getRawFeed(rawFeedURL, context);
		}
			
		parser.parse(raw.getData(), (DefaultHandler) handler);

		// Return the parsed feed object
		return handler.getFeed();	
	}
	
	public InputStream getResourceAsStream(String URL) throws Exception {
		// Uses the uncached overload, and the caller owns and must close the returned stream.
		LXData raw = getRawFeed(URL);

		return raw.getData();
	}

	/**
	 * Turns off resolution of external entities where the parser supports it.
	 */
	private static void disableExternalEntities(SAXParser parser) {
		try {
			XMLReader reader = parser.getXMLReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// Feature not supported by this parser
		}
	}
}
