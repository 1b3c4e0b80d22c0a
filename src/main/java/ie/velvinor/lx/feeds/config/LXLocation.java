/*
 * Holds one location's contact details, coordinates, search criteria and ordered tabs, and looks
 * up a tab's format by its label.
 */
package ie.velvinor.lx.feeds.config;

import java.util.ArrayList;
import java.util.List;

public class LXLocation {
	public String title;
	public int id;
	public String name;
	public String image;

	public String phone;
	public String email;
	public String address;

	public String latitude;
	public String longitude;

	public String appLink;

	public String contextId;

	public List<GxSearchCriteria> gxSearchCriteria = new ArrayList<>();

	public final List<Tab> tabs = new ArrayList<>();

	public FormatEnum getFormatEnumForLabel(String tabLabel){
		FormatEnum theFormatEnum = null;

		final List<Tab> tabs = this.tabs;

		for (int i = 0; i < tabs.size(); i++) {
			final Tab tab = tabs.get(i);
			// Labels are compared ignoring case, so "News" matches "news"; the first matching tab
			// wins, and null is returned when none match.
			if (tab.label.equalsIgnoreCase(tabLabel)) {
				theFormatEnum = tab.formatEnum; break;
			}
		}
		return theFormatEnum;
	}
}
