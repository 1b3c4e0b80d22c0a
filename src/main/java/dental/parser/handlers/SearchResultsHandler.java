/*
 * SAX handler that turns a search response into a SearchResultsFeed. The oa element carries the
 * feed settings, ct the category, and each lo element one result. A result outside a grp element
 * is added to searchResults on its own with its own location. Results inside a grp share the
 * group's location and are gathered into a list, which goes into searchResults as one item when
 * the group closes. Shared fields track the result and group being built, so elements must nest as
 * lo inside grp, with ad and ds inside lo. Element names are matched ignoring case.
 */
package dental.parser.handlers;

import dental.feeds.find.SearchResult;
import dental.feeds.find.SearchResultLocation;
import dental.feeds.find.SearchResultsFeed;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutCategory;
import ie.velvinor.lx.parser.handlers.LXSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchResultsHandler extends LXSAXHandler {
    private SearchResultsFeed searchResultsFeed;
    private SearchResult currentSearchResult;
    private List<SearchResult> currentGroupResults;
    /**
     * True from a grp start tag to its end tag; it decides whether a lo element gets its own
     * location or the group's.
     */
    private boolean processingGroupResults = false;
    /**
     * Location read from the grp element and assigned to every result in that group.
     */
    private SearchResultLocation currentSearchResultLocation;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        searchResultsFeed = new SearchResultsFeed();
        builder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        if (localName.equalsIgnoreCase("oa")) {
            // Attribute values are copied as they are, so any attribute that is absent becomes
            // null.
            searchResultsFeed.setBaseUrl(attributes.getValue("bl"));
            searchResultsFeed.setZoom(attributes.getValue("zm"));
            searchResultsFeed.setDistanceMetric(attributes.getValue("mt"));
            searchResultsFeed.setReviews(attributes.getValue("srv"));
            searchResultsFeed.imageCacheUrl = attributes.getValue("imc");
            searchResultsFeed.defaultView = attributes.getValue("vw");
            searchResultsFeed.allResultsReturned = attributes.getValue("all");

        } else if (localName.equalsIgnoreCase("ct")) {
            OutAndAboutCategory outAndAboutCategory = new OutAndAboutCategory();
            outAndAboutCategory.id = attributes.getValue("id");
            outAndAboutCategory.title = attributes.getValue("tl");
            outAndAboutCategory.mapImage = attributes.getValue("pi");
            outAndAboutCategory.image = attributes.getValue("di");
            searchResultsFeed.outAndAboutCategory = outAndAboutCategory;
        } else if (localName.equalsIgnoreCase("grp")) {
            // Each group gets a fresh list and location, so groups already added to the feed are
            // left unchanged.
            currentGroupResults = new ArrayList<SearchResult>();
            currentSearchResultLocation = new SearchResultLocation();
            extractSearchLocation(currentSearchResultLocation, attributes);
            processingGroupResults = true;
        } else if (localName.equalsIgnoreCase("lo")) {
            // The sp attribute keeps the raw specialty id string, which the balloon tap handler
            // resolves to names later.
            currentSearchResult = new SearchResult();
            currentSearchResult.name = attributes.getValue("nm");
            currentSearchResult.acceptingPatient = attributes.getValue("anp");
            currentSearchResult.officeName = attributes.getValue("onm");
            currentSearchResult.email = attributes.getValue("em");
            currentSearchResult.webSite = attributes.getValue("ws");
            currentSearchResult.phone = attributes.getValue("ph");
            currentSearchResult.review = attributes.getValue("rv");
            currentSearchResult.programs = attributes.getValue("prg");
            currentSearchResult.specialty = attributes.getValue("sp");
            currentSearchResult.pinImage = attributes.getValue("pi");
            currentSearchResult.detailImage = attributes.getValue("di");

            // An ungrouped result reads la, lo, city and state from its own lo element; a grouped
            // one gets the group's location at its lo end tag instead.
            if (!processingGroupResults) {
                SearchResultLocation searchResultLocation = new SearchResultLocation();
                extractSearchLocation(searchResultLocation, attributes);
                currentSearchResult.searchResultLocation = searchResultLocation;
            } else {
                currentSearchResult.isPartOfGroup = true;
            }
        }
        // Clearing here means that at an ad or ds end tag the buffer holds only the text since the
        // last start tag, which for a leaf element is its own content.
        builder.setLength(0);
    }

    private void extractSearchLocation(SearchResultLocation searchResultLocation, Attributes attributes) {
        searchResultLocation.latitude = attributes.getValue("la");
        searchResultLocation.longitude = attributes.getValue("lo");
        searchResultLocation.city = attributes.getValue("city");
        searchResultLocation.stateId = attributes.getValue("state");
        searchResultLocation.pinImg = attributes.getValue("pi");
        searchResultLocation.detailImage = attributes.getValue("di");
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("ad")) {
            // The address and description are set on the current result, so an enclosing lo
            // element must already have created it.
            currentSearchResult.address = builder.toString();
        } else if (localName.equalsIgnoreCase("ds")) {
            currentSearchResult.description = builder.toString();
        } else if (localName.equalsIgnoreCase("lo")) {
            // A result is added only when its lo element closes, after its address and description
            // have been set.
            if (processingGroupResults) {
                currentSearchResult.searchResultLocation = currentSearchResultLocation;
                currentGroupResults.add(currentSearchResult);
            } else {
                searchResultsFeed.searchResults.add(currentSearchResult);
            }
        } else if (localName.equalsIgnoreCase("grp")) {
            // The whole group goes in as a single List item, which getAllResults later flattens;
            // two ungrouped results plus one group of three give a searchResults size of 3.
            searchResultsFeed.searchResults.add(currentGroupResults);
            processingGroupResults = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Publishes the feed only after the whole document has been parsed.
        currentFeed = searchResultsFeed;
    }
}
