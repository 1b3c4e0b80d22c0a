/*
 * Builds a ProgramStatesFeed from one SAX parse. startDocument makes a fresh feed and text buffer,
 * each prg element start appends a Program holding its id and nm attributes in document order, and
 * endDocument hands the finished feed over as currentFeed.
 */
package dental.parser.handlers;

import dental.feeds.find.Program;
import dental.feeds.find.ProgramStatesFeed;
import dental.parser.tags.OutAndAboutSearchConfigTags;

import ie.velvinor.lx.parser.handlers.LXSAXHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the programs of one state: each prg element adds a Program (id, nm) in document order.
 */
public class ProgramStatesHandler extends LXSAXHandler {
    private ProgramStatesFeed programStatesFeed;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
        programStatesFeed = new ProgramStatesFeed();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        if (localName.equals(OutAndAboutSearchConfigTags.PRG)) {
            Program program = new Program();
            // Attributes.getValue gives null for an absent attribute, so a prg without id or nm
            // still adds a Program with that field null.
            program.id = attributes.getValue(OutAndAboutSearchConfigTags.ID);
            program.name = attributes.getValue(OutAndAboutSearchConfigTags.NM);
            programStatesFeed.programs.add(program);
        }
        // Clears the buffer at every element start, so any text gathered belongs only to the
        // latest element.
        builder.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        currentFeed = programStatesFeed;
    }
}
