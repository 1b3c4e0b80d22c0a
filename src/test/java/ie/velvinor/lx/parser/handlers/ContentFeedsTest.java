package ie.velvinor.lx.parser.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ie.velvinor.lx.client.SimpleHttpClient;
import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.feeds.brand.BrandFeed;
import ie.velvinor.lx.feeds.competition.CompetitionFeed;
import ie.velvinor.lx.feeds.gallery.GalleryFeed;
import ie.velvinor.lx.feeds.gallery.GalleryImage;
import ie.velvinor.lx.feeds.inappbrowser.InAppBrowserFeed;
import ie.velvinor.lx.feeds.information.Information;
import ie.velvinor.lx.feeds.information.InformationFeed;
import ie.velvinor.lx.feeds.news.News;
import ie.velvinor.lx.feeds.news.NewsFeed;
import ie.velvinor.lx.feeds.offer.BookingEngine;
import ie.velvinor.lx.feeds.offer.OfferFeed;
import ie.velvinor.lx.feeds.welcome.WelcomeFeed;
import ie.velvinor.lx.parser.LXFeedParser;

import java.util.List;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each tab's feed, parsed from the stand-in server by its handler as the screens load it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFeedsTest {

	private static LXFeed parse(LXHandler handler, String feed) throws Exception {
		String url = LXStubServer.startDefault().base() + "/feeds/" + feed;
		LXFeedParser parser = new LXFeedParser();
		parser.setHandler(handler);
		return parser.getFeedData(url, RuntimeEnvironment.getApplication());
	}

	@Test
	public void offersCarryTheOfferAndItsBookingEngine() throws Exception {
		String base = LXStubServer.startDefault().base();
		OfferFeed offers = (OfferFeed) parse(new OfferHandler(), "offers?t=1");
		assertEquals("Spring Escape", offers.getExclusiveOffer().getTitle());
		assertEquals("SPRING24", offers.getExclusiveOffer().getCode());
		assertEquals("Show this card at reception", offers.getExclusiveOffer().getCardMessage());
		assertTrue(offers.getExclusiveOffer().getMessage().startsWith("Two nights"));
		assertEquals(base + "/images/offer_banner.png", offers.getBaseLocation() + offers.getExclusiveOffer().getBannerImage());
		assertEquals("+353 91 555 0142", offers.getExclusiveOffer().getPhoneNumber());
		assertEquals("offers@quayside.example", offers.getExclusiveOffer().getEmailAddress());
		assertEquals("Quayside Hotel", offers.getLocation().getTitle());
		assertEquals("http://www.quayside.example", offers.getLocation().getWebSiteAddress());
		BookingEngine engine = offers.getBookingEngine();
		assertEquals(base + "/booking", engine.getUrl());
		assertEquals("hotel", engine.getHotelIdentifierParam());
		assertEquals("101", engine.getHotelIdentifierValue());
		assertEquals("promo", engine.getCouponCodeParam());
		assertEquals("yes", engine.getUsePromoCode());
	}

	@Test
	public void galleryCarriesPicturesInOrderAndVideos() throws Exception {
		GalleryFeed gallery = (GalleryFeed) parse(new GalleryHandler(), "gallery?t=1");
		assertEquals("Quayside Hotel", gallery.getLocationTitle());
		List<GalleryImage> images = gallery.getGalleryImageList();
		assertEquals(3, images.size());
		assertEquals("Pool", images.get(1).getTitle());
		assertEquals("Heated indoor pool, open from 7am to 10pm.", images.get(1).getDescription());
		assertEquals("gallery_pool.png", images.get(1).getPicture());
		assertEquals("", images.get(2).getDescription());
		assertNotNull(SimpleHttpClient.createSimpleHttpClient().streamHttpGet(gallery.getBaseLocation() + images.get(1).getThumbNail()));
		assertEquals(2, gallery.getVideoList().size());
		assertEquals("Hotel tour", gallery.getVideoList().get(0).getTitle());
		assertEquals("A short walk through the hotel.", gallery.getVideoList().get(0).getDescription());
		assertEquals("http://www.youtube.com/watch?v=QsHotelTour", gallery.getVideoList().get(0).getUrl());
	}

	@Test
	public void newsCarriesSourceDateAndContentInOrder() throws Exception {
		List<News> news = ((NewsFeed) parse(new NewsHandler(), "news?t=1&ln=fr")).getNewsList();
		assertEquals(5, news.size());
		String[] sources = { "manager", "twitter", "RSS", "facebook", "manager" };
		for (int i = 0; i < sources.length; i++) {
			assertEquals(sources[i], news.get(i).getSource());
		}
		assertEquals("2012-06-01 18:05", news.get(1).getDate());
		assertEquals("Grand soleil sur la baie ce soir. Parfait pour une promenade sur le quai !", news.get(1).getContent());
	}

	@Test
	public void informationAndBrochureItemsWithAndWithoutImages() throws Exception {
		InformationFeed information = (InformationFeed) parse(new InformationHandler(), "information?t=1");
		List<Information> items = information.getInformationList();
		assertEquals(4, items.size());
		assertEquals("Spa", items.get(0).getTitle());
		assertEquals("Open daily 9:00 - 21:00", items.get(0).getExtraInfo());
		assertEquals(LXStubServer.startDefault().base() + "/images/info_spa.png", information.getUrl() + items.get(0).getImage());
		assertTrue(items.get(0).getDescription().startsWith("Treatments, sauna"));
		assertNull(items.get(2).getImage());
		assertNull(items.get(3).getExtraInfo());
		assertTrue(information.infoHasAtLeastOneImage());

		InformationFeed brochure = (InformationFeed) parse(new InformationHandler(), "brochure?t=1");
		assertEquals(3, brochure.getInformationList().size());
		assertFalse(brochure.infoHasAtLeastOneImage());
	}

	@Test
	public void brandWelcomeBrowserAndCompetitionCarryWhatTheirScreensShow() throws Exception {
		String images = LXStubServer.startDefault().base() + "/images/";
		BrandFeed brand = (BrandFeed) parse(new BrandHandler(), "brand?t=1");
		assertEquals(BrandFeed.SQUARED, brand.getFormat());
		assertEquals(images, brand.getBaseLocation());
		assertEquals(List.of("brand_1.png", "brand_2.png", "brand_3.png", "brand_4.png"), brand.getImages());

		WelcomeFeed welcome = (WelcomeFeed) parse(new WelcomeHandler(), "welcome?t=1");
		assertEquals(images + "welcome_client.png", welcome.getBaseLocation() + welcome.getImage());
		assertEquals("Quayside Hotel", welcome.getName());
		assertEquals("info@quayside.example", welcome.getEmailAddress());
		assertEquals("http://www.quayside.example", welcome.getWebSiteAddress());
		assertEquals("+353 91 555 0100", welcome.getPhoneNumber());
		assertEquals("Quay Street, Galway, Ireland", welcome.getAddress());

		InAppBrowserFeed browser = (InAppBrowserFeed) parse(new InAppBrowserHandler(), "inappbrowser?t=1&ln=fr");
		assertEquals(LXStubServer.startDefault().base() + "/pages/hotel?ln=fr", browser.getUrl());

		CompetitionFeed competition = (CompetitionFeed) parse(new CompetitionHandler(), "competition?t=1");
		assertEquals("Win a weekend for two", competition.getTitle());
		assertEquals(images + "competition_banner.png", competition.getBaseLocation() + competition.getBannerImage());
		assertTrue(competition.getContent().startsWith("Tell us your favourite spot"));
	}
}
