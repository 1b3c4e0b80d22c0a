package ie.velvinor.lx.feeds.travelbee;

import ie.velvinor.lx.feeds.LXFeed;

/**
 * The TravelBee configuration of the TravelBee tab.
 */
public class TravelBeeConfigFeed extends LXFeed {

	/** the Facebook application that signs users in */
	public String facebookAppId;
	/** the analytics account of TravelBee's page views */
	public String trackingCode;
	/** the web pages for creating a TravelBee account and for TravelBee's recommendations */
	public String createAccountUrl;
	public String recommendUrl;
}
