/*
 * Location details for a result, kept as the raw attribute strings from the response.
 */
package dental.feeds.find;

public class SearchResultLocation {
    public String city;
    public String pinImg;
    public String detailImage;
    public String longitude;
    public String latitude;
    public String stateId;
}
