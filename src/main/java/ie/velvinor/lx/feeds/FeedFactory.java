package ie.velvinor.lx.feeds;

import ie.velvinor.lx.feeds.brand.BrandFeed;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.feeds.information.InformationDetailFeed;
import ie.velvinor.lx.feeds.information.InformationFeed;
import ie.velvinor.lx.feeds.news.NewsFeed;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutFeed;
import ie.velvinor.lx.feeds.welcome.WelcomeFeed;

/**
 * A FeedFactory responsible for creating {@code LXFeed}s based on a particular {@code FeedEnum} type.
 * <p>
 * E.g. {@code OfferFeed} is created by the {@code FeedFactory} when {@code createFeedInstance} is called and passed a FeedEnum.PROMOTION
 * 
 * 
 */
public class FeedFactory {

	/**
	 * Created lazily on first call. The factory has no other state, so any instance behaves the
	 * same.
	 */
	private static FeedFactory instance;

	private FeedFactory() {
	}

	public static FeedFactory getInstance() {
		if (instance == null) {
			instance = new FeedFactory();
		}
		return instance;
	}

	/**
	 * Factory method for creating instances of classes that extend {@link LXFeed}.
	 * @param <T> any class that extends {@link LXFeed} e.g. {@link NewsFeed}.
	 * @param type The {@link FeedEnum} value that matches the type of domain model needed, eg PROMOTION.
	 * @return an instance of a class that extends {@link LXFeed} based on the {@link FeedEnum} value. Null if the provided {@link FeedEnum} value is null or has no matching feed.
	 */
	@SuppressWarnings("unchecked")
	public <T extends LXFeed> T createFeedInstance(final FeedEnum type) {
		// Stays null for a null type and for FEEDMANAGER or GXLOCATIONS.
		LXFeed feedInstance = null;

		// Calling equals on the constant means a null type falls through every branch instead of
		// throwing.
		if (FeedEnum.PROMOTION.equals(type)) {
			feedInstance = new OfferFeed();

		} else if (FeedEnum.OUTANDABOUT.equals(type)) {
			feedInstance = new OutAndAboutFeed();

		} else if (FeedEnum.GALLERY.equals(type)) {
			feedInstance = new GalleryFeed();

		} else if (FeedEnum.NEWS.equals(type)) {
			feedInstance = new NewsFeed();

		} else if (FeedEnum.INFORMATION.equals(type)) {
			feedInstance = new InformationFeed();

		} else if (FeedEnum.INFORMATION_DETAIL.equals(type)) {
			feedInstance = new InformationDetailFeed();
		} else if (FeedEnum.CONFIG.equals(type)) {
			feedInstance = new ConfigurationFeed();
			
		} else if (FeedEnum.BRANDED.equals(type)) {
			feedInstance = new BrandFeed();
		} else if (FeedEnum.WELCOME.equals(type)) {
			feedInstance = new WelcomeFeed();
		}

		// Unchecked cast: if the caller's T does not match the feed made for this type, the
		// ClassCastException appears at the caller's assignment, not here.
		return (T) feedInstance;
	}
}
