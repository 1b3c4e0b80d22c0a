/*
 * Parsed search response whose searchResults list mixes single SearchResult items with List items,
 * where each List is a group of results sharing one location. getAllResults flattens that mix into
 * one list, while isEmpty counts top-level items only.
 */
package dental.feeds.find;

import dental.tasks.SearchParameters;

import ie.velvinor.lx.feeds.outandabout.OutAndAboutAdvancedFeed;
import ie.velvinor.lx.feeds.outandabout.OutAndAboutCategory;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFeed extends OutAndAboutAdvancedFeed {

    public OutAndAboutCategory outAndAboutCategory;
    public List searchResults = new ArrayList();
    public String allResultsReturned;
    public SearchParameters searchParameters;

    public boolean isEmpty() {
        return searchResults.isEmpty();
    }

    /**
     * Copies single results and expands each group in place, so [a, [b, c], d] yields [a, b, c,
     * d]; any item that is not a SearchResult is cast to List.
     */
    public List getAllResults() {
        List allResults = new ArrayList();
        for (int i = 0; i < searchResults.size(); i++) {
            Object searchResult = searchResults.get(i);
            if (searchResult instanceof SearchResult) {
                allResults.add(searchResult);
            } else {
                allResults.addAll((List) searchResult);
            }
        }
        return allResults;
    }
}
