/*
 * SAX handler that builds an OutAndAboutSearchConfigFeed from a configuration document. The cfg
 * element sets the search URL, and each sp, st or ap element becomes a FindParam added, in
 * document order, to specialties, states or accepting. startDocument must run first so that a
 * fresh feed exists, and endDocument publishes that feed as currentFeed. Element names are matched
 * by localName exactly, so the match is case-sensitive.
 */
package dental.parser.handlers;

import dental.feeds.find.OutAndAboutSearchConfigFeed;

import ie.velvinor.lx.parser.handlers.LXSAXHandler;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OutAndAboutSearchConfigHandler extends LXSAXHandler {
    private OutAndAboutSearchConfigFeed outAndAboutSearchConfigFeed;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
        // A new feed is made for each document, so a reused handler never mixes entries from an
        // earlier parse.
        outAndAboutSearchConfigFeed = new OutAndAboutSearchConfigFeed();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        if (localName.equals("cfg")) {
            outAndAboutSearchConfigFeed.searchUrl = attributes.getValue("src");
        } else if (localName.equals("sp")) {
            // FindParam is an inner class, so it has to be created through the feed instance.
            OutAndAboutSearchConfigFeed.FindParam specialty = outAndAboutSearchConfigFeed.new FindParam();
            populateFindParam(attributes, specialty, outAndAboutSearchConfigFeed.specialties);
        } else if (localName.equals("st")) {
            OutAndAboutSearchConfigFeed.FindParam state = outAndAboutSearchConfigFeed.new FindParam();
            populateFindParam(attributes, state, outAndAboutSearchConfigFeed.states);
        } else if (localName.equals("ap")) {
            OutAndAboutSearchConfigFeed.FindParam accepting = outAndAboutSearchConfigFeed.new FindParam();
            populateFindParam(attributes, accepting, outAndAboutSearchConfigFeed.accepting);
        }

        // Clears the collected text at each start tag, so text from one element never runs into
        // the next.
        builder.setLength(0);
    }

    private void populateFindParam(Attributes attributes, OutAndAboutSearchConfigFeed.FindParam findParam, List<OutAndAboutSearchConfigFeed.FindParam> findParams) {
        findParam.id = attributes.getValue("id");
        findParam.name = attributes.getValue("nm");
        // Only the exact value "1" marks a program state; a missing ps attribute or any other
        // value gives false.
        findParam.isProgramState = "1".equals(attributes.getValue("ps"));
        findParams.add(findParam);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Exposes the feed only once the whole document has been read.
        currentFeed = outAndAboutSearchConfigFeed;
    }
}
