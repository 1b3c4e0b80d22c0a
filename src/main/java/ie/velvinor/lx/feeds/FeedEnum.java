package ie.velvinor.lx.feeds;

/**
 * Used to easily identify object models for different feeds.
 * 
 */
public enum FeedEnum {
	/**
	 * FEEDMANAGER and GXLOCATIONS have no branch in FeedFactory, so createFeedInstance returns
	 * null for them.
	 */
	PROMOTION, OUTANDABOUT, GALLERY, NEWS, INFORMATION, INFORMATION_DETAIL, FEEDMANAGER, CONFIG,BRANDED, GXLOCATIONS, WELCOME;
}
