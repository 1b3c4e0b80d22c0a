package dental.feeds.find;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The programs (lines of business) offered in one state, in feed order.
 */
public class ProgramStatesFeed extends LXFeed {

    public List<Program> programs = new ArrayList<Program>();
}
