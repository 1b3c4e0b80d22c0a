/*
 * One provider entry from a search response. The specialty field holds the raw id string, and
 * specialtyName is filled with the resolved names when its balloon is tapped.
 */
package dental.feeds.find;

import java.math.BigDecimal;

public class SearchResult {
    public String name;
    public String specialty;
    public String specialtyName;
    public String acceptingPatient;
    public String officeName;
    public String email;
    public String webSite;
    public String phone;
    public String address;
    public String description;
    public String review;
    public String programs;
    public SearchResultLocation searchResultLocation;
    public String pinImage;
    public String detailImage;
    public boolean isPartOfGroup;
    public BigDecimal distance;
}
