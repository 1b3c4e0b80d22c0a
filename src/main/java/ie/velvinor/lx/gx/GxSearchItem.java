package ie.velvinor.lx.gx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One value of a group search level, with the values of its parent levels keyed by their column
 * names ("sl1_value"...), nearest parent first. Items sort by value.
 */
public class GxSearchItem implements Comparable<GxSearchItem> {

	public String itemValue;
	public Map<String, String> associatedValues = new LinkedHashMap<String, String>();

	@Override
	public int compareTo(GxSearchItem other) {
		return itemValue.compareTo(other.itemValue);
	}
}
