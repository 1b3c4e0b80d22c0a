package ie.velvinor.lx.feeds.config;

import dental.ProviderSearchActivity;
import dental.parser.handlers.OutAndAboutSearchConfigHandler;

import aldalin.mobile.R;

import ie.velvinor.lx.BrandedActivity;
import ie.velvinor.lx.CompetitionActivity;
import ie.velvinor.lx.GalleryActivity;
import ie.velvinor.lx.InAppBrowserActivity;
import ie.velvinor.lx.InformationActivity;
import ie.velvinor.lx.NewsActivity;
import ie.velvinor.lx.OutAndAboutActivity;
import ie.velvinor.lx.OutAndAboutCategoriesActivity;
import ie.velvinor.lx.OutAndAboutFeaturesActivity;
import ie.velvinor.lx.PreferencesActivity;
import ie.velvinor.lx.PromotionActivity;
import ie.velvinor.lx.TravelBeeActivity;
import ie.velvinor.lx.WelcomeActivity;
import ie.velvinor.lx.parser.handlers.BrandHandler;
import ie.velvinor.lx.parser.handlers.CompetitionHandler;
import ie.velvinor.lx.parser.handlers.GalleryHandler;
import ie.velvinor.lx.parser.handlers.InAppBrowserHandler;
import ie.velvinor.lx.parser.handlers.InformationHandler;
import ie.velvinor.lx.parser.handlers.NewsHandler;
import ie.velvinor.lx.parser.handlers.OfferHandler;
import ie.velvinor.lx.parser.handlers.OutAndAboutAdvancedHandler;
import ie.velvinor.lx.parser.handlers.OutAndAboutHandler;
import ie.velvinor.lx.parser.handlers.WelcomeHandler;
import ie.velvinor.lx.parser.handlers.travelbee.TravelBeeConfigHandler;

/**
 * Supported data format types that the configuration feed requires to be able to determine how to treat a particular object.
 *
 *
 */
public enum FormatEnum {
	// FORMAT sensitive	   class to use at run time      image to show in menu   menu option id needed for menu state updates    handler to use for defaults & (inline) parsing
	Offers(PromotionActivity.class, R.drawable.ic_menu_offers, R.id.offerMenuOption,
			OfferHandler.class), OutAndAbout(OutAndAboutActivity.class, R.drawable.ic_menu_outabout,
			R.id.outAndAboutMenuOption, OutAndAboutHandler.class), Gallery(GalleryActivity.class,
			R.drawable.ic_menu_gallery, R.id.galleryMenuOption, GalleryHandler.class), News(NewsActivity.class,
			R.drawable.ic_menu_news, R.id.newsMenuOption, NewsHandler.class), Information(InformationActivity.class,
			R.drawable.ic_menu_info, R.id.informationMenuOption, InformationHandler.class), Brochure(
			InformationActivity.class, R.drawable.ic_menu_info, R.id.informationMenuOption, InformationHandler.class), Branding(
			BrandedActivity.class, R.drawable.ic_menu_brand, R.id.brandedMenuOption, BrandHandler.class),
			Welcome(WelcomeActivity.class, R.drawable.ic_menu_welcome, R.id.welcomeMenuOption, WelcomeHandler.class),
			InAppBrowser(InAppBrowserActivity.class, R.drawable.ic_menu_browse, R.id.inAppBrowserOption, InAppBrowserHandler.class),
			TravelBee(TravelBeeActivity.class, R.drawable.ic_menu_myitinerary, R.id.travelbeeOption, TravelBeeConfigHandler.class),
			/**
			 * Features and Categories share a handler and an icon but have separate menu ids, so a
			 * menu lookup tells them apart.
			 */
			OutAndAboutFeatures(OutAndAboutFeaturesActivity.class, R.drawable.ic_menu_outabout,
					R.id.outAndAboutFeaturesMenuOption, OutAndAboutAdvancedHandler.class),
			/**
			 * Settings has a null handler, so code reading saxHandlerClazz must allow for null.
			 */
			OutAndAboutCategories(OutAndAboutCategoriesActivity.class, R.drawable.ic_menu_outabout,
			R.id.outAndAboutCategoriesMenuOption, OutAndAboutAdvancedHandler.class),Settings(PreferencesActivity.class, android.R.drawable.ic_menu_preferences,
			R.id.settingsMenuOption, null),Competition(CompetitionActivity.class, R.drawable.ic_menu_offers,
					R.id.competitionMenuOption, CompetitionHandler.class),
	OutAndAboutSearchConfig(ProviderSearchActivity.class, R.drawable.ic_menu_outabout, R.id.findMenuOption, OutAndAboutSearchConfigHandler.class);

	/**
	 * A reference to any activity class in the application layer to allow the configuration file to determine how a particular tab should be handled, as in, what activity to launch. E.g. tabs marked GalleryActivity.class should launch the
	 * GalleryActivity - any concrete class that extends {@link LXActivity}.
	 */
	public final Class activityClazz;

	/**
	 * The image to be used in the menu when this tab option is valid and needs to be clicked to launch the associated {@code activityClass}.
	 */
	public final int drawableRes;

	/** the id which is specified in the menu.xml resource file for this {drawableRes, activityClass}-specific tab option */
	public final int menuOptionId;

	/** what to use to cope with default attributes but possibly overridden at config file for this formatEnum level. */
	public Class saxHandlerClazz;

	/**
	 * The {@code FormatEnum} constructor requires the details necessary to return the associated Activity Class. This should be done in the configuration file for our tab options
	 *
	 * @param activityClass
	 *            the class name of the activity that this tab should launch - must be an ACTIVITY class that extends {@link LXActivity} and exist for the above to work.
	 */
	FormatEnum(final Class activityClass, final int drawableRes, final int menuOptionId, final Class saxHandlerClazz) {
		this.activityClazz = activityClass;
		this.drawableRes = drawableRes;
		this.menuOptionId = menuOptionId;
		// Not final: assigning it changes the handler for every user of this constant.
		this.saxHandlerClazz = saxHandlerClazz;
	}

	/**
	 * Given a menu option clicked by the user, find if the associated (tab), format enum exist and use it to get the launcher activity class.
	 *
	 * @return
	 * 			the corresponding class, or null if no matches.
	 */
	public static Class getActivityClazzMatchingMenuOptionId(final int selectedMenuOption) {

		Class clazz = null;
		// values() returns a new array copy on each call.
		final FormatEnum[] formatEnums = FormatEnum.values();

		for (final FormatEnum formatEnum : formatEnums) {
			// The first constant in declaration order wins. Brochure shares Information's menu id,
			// so Information is always found first; both use InformationActivity.
			if (selectedMenuOption == formatEnum.menuOptionId) {
				clazz = formatEnum.activityClazz;
				break;
			}
		}

		// Null when no constant has this menu option id.
		return clazz;
	}

}
