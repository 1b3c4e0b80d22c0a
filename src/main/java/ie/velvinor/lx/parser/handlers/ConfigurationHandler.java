/*
 * Builds a ConfigurationFeed from configuration XML as SAX events arrive. Each start tag creates
 * or fills a model object from its attributes. Each end tag copies the text gathered in builder
 * into the object it belongs to; builder is cleared at every start tag. Locations, tabs and search
 * criteria hang off currentConfigFeed and currentLXLocation, so a tab lands on whichever location
 * was opened last. Global parameters go straight into the shared GlobalParams instance, and the
 * finished feed is handed to currentFeed only in endDocument.
 */
package ie.velvinor.lx.parser.handlers;

import ie.velvinor.lx.config.GlobalParams;
import ie.velvinor.lx.feeds.FeedEnum;
import ie.velvinor.lx.feeds.FeedFactory;
import ie.velvinor.lx.feeds.config.ConfigurationFeed;
import ie.velvinor.lx.feeds.config.FormatEnum;
import ie.velvinor.lx.feeds.config.GxSearchCriteria;
import ie.velvinor.lx.feeds.config.LXLanguage;
import ie.velvinor.lx.feeds.config.LXLocation;
import ie.velvinor.lx.feeds.config.LXMessage;
import ie.velvinor.lx.feeds.config.Tab;
import ie.velvinor.lx.parser.tags.ConfigurationTags;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigurationHandler extends LXSAXHandler {

	/**
	 * Feed being filled. It is replaced when the root config element opens, so nothing recorded
	 * before that tag survives.
	 */
	private ConfigurationFeed currentConfigFeed;
	/**
	 * Location that tab elements attach to and that end tags append to the feed. The root tag sets
	 * an empty one, so tabs seen before any location still have a target.
	 */
	private LXLocation currentLXLocation;
	/**
	 * Parameter name kept from a prm start tag until its end tag supplies the value.
	 */
	private String currentGlobalParamName;
	private GlobalParams globalParams = GlobalParams.getInstance();
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
		currentConfigFeed = FeedFactory.getInstance().createFeedInstance(FeedEnum.CONFIG);
	}
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		super.startElement(uri, localName, name, attributes);

		// The root element drops the feed made in startDocument and starts over with a fresh feed
		// and location.
		if (localName.equalsIgnoreCase(ConfigurationTags.CONFIG)) {
			currentConfigFeed = new ConfigurationFeed();
			currentLXLocation = new LXLocation();
		} 
		else if(localName.equalsIgnoreCase(ConfigurationTags.MESSAGE)){
			// Only attributes are read here; the message text is set at the closing tag.
			currentConfigFeed.lxMessage = new LXMessage();
			currentConfigFeed.lxMessage.id = attributes.getValue(ConfigurationTags.ID);
			currentConfigFeed.lxMessage.title = attributes.getValue(ConfigurationTags.TITLE);
			currentConfigFeed.lxMessage.repeat = attributes.getValue(ConfigurationTags.REPEAT);
		} 
		else if (localName.equalsIgnoreCase(ConfigurationTags.LANGUAGES)) {
			currentConfigFeed.languageLastUpdate = attributes.getValue(ConfigurationTags.LAST_UPDATE);
		} else if (localName.equalsIgnoreCase(ConfigurationTags.LANGUAGE)) {
			LXLanguage currentLanguage = new LXLanguage();
			currentLanguage.id = attributes.getValue(ConfigurationTags.ID);
			
			//use the id to generate the label
			String label = new Locale(currentLanguage.id).getDisplayLanguage();
			// getDisplayLanguage names the code in the default locale, which may be lower case.
			// For example, "de" under a French locale gives "allemand", which is stored as
			// "Allemand".
			currentLanguage.label = setFirstCharacterUpperCase(label);
			currentConfigFeed.languages.add(currentLanguage);
		} else if(localName.equalsIgnoreCase(ConfigurationTags.SEARCH_CRITERION)){
			GxSearchCriteria searchCriterion = new GxSearchCriteria();
			searchCriterion.label = attributes.getValue(ConfigurationTags.LABEL);
			searchCriterion.name = attributes.getValue(ConfigurationTags.SHORT_NAME);
			currentConfigFeed.gxSearchCriteria.add(searchCriterion);
		}else if (localName.equalsIgnoreCase(ConfigurationTags.LOCATIONS)) {
			currentConfigFeed.locationsLastUpdate = attributes.getValue(ConfigurationTags.LAST_UPDATE);
			currentConfigFeed.locationsImage = attributes.getValue(ConfigurationTags.IMAGE);
		} else if (localName.equalsIgnoreCase(ConfigurationTags.LOCATION)) {
			currentLXLocation = new  LXLocation();
			// A missing or non-numeric ap attribute makes parseInt throw, ending the parse, since
			// nothing here catches it.
			currentLXLocation.id = Integer.parseInt(attributes.getValue(ConfigurationTags.AP));
			currentLXLocation.title = attributes.getValue(ConfigurationTags.TITLE);
			currentLXLocation.latitude = attributes.getValue(ConfigurationTags.LATITUDE);
			currentLXLocation.longitude = attributes.getValue(ConfigurationTags.LONGITUDE);
			currentLXLocation.image = attributes.getValue(ConfigurationTags.IMAGE);					
			currentLXLocation.gxSearchCriteria = new ArrayList<GxSearchCriteria>();
            
			// attributes after the first five are location-specific search criteria
			final int numAttrs = attributes.getLength();
			// Starts at index 5, so the five fixed attributes must be reported first. With ap, tl,
			// la, lo, im and then wifi="yes", one criterion results, labelled "wifi" with name
			// "yes".
			for (int i = 5; i < numAttrs; i++) {
				GxSearchCriteria gxSearchCriteria = new GxSearchCriteria();
				gxSearchCriteria.label = attributes.getLocalName(i);
				gxSearchCriteria.name = attributes.getValue(gxSearchCriteria.label);
				currentLXLocation.gxSearchCriteria.add(gxSearchCriteria);
			}
		}else if(localName.equalsIgnoreCase(ConfigurationTags.TAB)){
			// Any failure while building a tab is printed and only that tab is skipped. Failures
			// include a missing url and an unknown or absent format, which makes valueOf throw.
			try {
				Tab tab = new Tab();
				tab.formatEnum = FormatEnum.valueOf(attributes.getValue(ConfigurationTags.FORMAT));
				tab.label = (attributes.getValue(ConfigurationTags.LABEL));
				tab.timestamp = (attributes.getValue(ConfigurationTags.TS));
				String url = attributes.getValue(ConfigurationTags.URL);
				if(url != null){

					// For example, "p?a=1&amp;b=2" becomes "p?a=1&b=2".
					tab.url = url.replace("&amp;","&");

				}else{
					throw new Exception("Tab URL Cannot be null for label "+tab.label);
				}
				currentLXLocation.tabs.add(tab);
			} catch (Exception e) {
				e.printStackTrace();				
			} 
		} else if(localName.equalsIgnoreCase(ConfigurationTags.GR)){
			currentConfigFeed.groupTitle = attributes.getValue(ConfigurationTags.TITLE);
			currentConfigFeed.initialSearch = attributes.getValue(ConfigurationTags.IS);
		} else if(localName.equalsIgnoreCase(ConfigurationTags.PRM)){
			currentGlobalParamName = attributes.getValue(ConfigurationTags.PARAM_NAME);
		}
		// Clearing here means the text read at an end tag is only what followed the latest start
		// tag, so text before a child element is lost once that child opens.
		builder.setLength(0);
	}
	/**
	 * Returns null and empty strings unchanged. Otherwise it upper-cases only the first character
	 * using the default locale, so "french" becomes "French".
	 */
	protected String setFirstCharacterUpperCase(String theString) {
		String returnValue = theString;
		if (theString != null && (theString.length() != 0)) {
			returnValue = theString.substring(0, 1).toUpperCase() + theString.substring(1, theString.length());
		}
		return returnValue;
	}
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		/*
		 * Location or closing tabs tag is found. Add the current location to the list. 
		 */
		if (localName.equalsIgnoreCase(ConfigurationTags.LOCATION)) {
			// The address is the text gathered since the location's latest start tag.
			currentLXLocation.address = builder.toString();
			currentConfigFeed.lxLocations.add(currentLXLocation);
		} else if (localName.equalsIgnoreCase(ConfigurationTags.TABS)) {
			// A closing tabs tag also appends the current location, separately from the location
			// end tag.
			currentConfigFeed.lxLocations.add(currentLXLocation);
		} else if (localName.equalsIgnoreCase(ConfigurationTags.MESSAGE)) {
			// Null when no message start tag was seen, in which case the text is dropped.
			if(currentConfigFeed.lxMessage != null){
				currentConfigFeed.lxMessage.text = builder.toString();
			}
		} else if(localName.equalsIgnoreCase(ConfigurationTags.PRM)){
			// Pairs the name from the start tag with this element's text.
			globalParams.addParameter(currentGlobalParamName, builder.toString());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// The feed becomes visible through currentFeed only once the whole document has been
		// parsed.
		currentFeed = currentConfigFeed;
	}


}
