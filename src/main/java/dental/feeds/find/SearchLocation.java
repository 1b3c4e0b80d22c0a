/*
 * Map location whose searchResult is either one SearchResult or a List of grouped results.
 */
package dental.feeds.find;

import ie.velvinor.lx.feeds.Location;

public class SearchLocation extends Location {
    public Object searchResult;
}
