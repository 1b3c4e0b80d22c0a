package ie.velvinor.lx.feeds.outandabout;

import ie.velvinor.lx.feeds.CategoryEnum;
import ie.velvinor.lx.feeds.LXFeed;
import ie.velvinor.lx.feeds.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The simple Out and About tab: the client's primary location, and the other places by category
 * and, within a category, by sub-category name, all in feed order.
 */
public class OutAndAboutFeed extends LXFeed {

	private Location primaryLocation;
	private String distanceMetric;

	private final Map<CategoryEnum, List<Location>> categoryLocations = new EnumMap<CategoryEnum, List<Location>>(CategoryEnum.class);
	private final Map<CategoryEnum, Map<String, List<Location>>> subCategoryLocations = new EnumMap<CategoryEnum, Map<String, List<Location>>>(CategoryEnum.class);

	public Location getPrimaryLocation() {
		return primaryLocation;
	}

	public void setPrimaryLocation(Location primaryLocation) {
		this.primaryLocation = primaryLocation;
	}

	/** "k" for kilometres, anything else miles */
	public String getDistanceMetric() {
		return distanceMetric;
	}

	public void setDistanceMetric(String distanceMetric) {
		this.distanceMetric = distanceMetric;
	}

	/**
	 * Adds a place to its category, and to the named sub-category when there is one (null or ""
	 * for none).
	 */
	public void addLocation(CategoryEnum category, String subCategory, Location location) {
		List<Location> locations = categoryLocations.get(category);
		if (locations == null) {
			locations = new ArrayList<Location>();
			categoryLocations.put(category, locations);
		}
		locations.add(location);

		if (subCategory != null && subCategory.length() > 0) {
			Map<String, List<Location>> subCategories = subCategoryLocations.get(category);
			if (subCategories == null) {
				subCategories = new LinkedHashMap<String, List<Location>>();
				subCategoryLocations.put(category, subCategories);
			}
			List<Location> subLocations = subCategories.get(subCategory);
			if (subLocations == null) {
				subLocations = new ArrayList<Location>();
				subCategories.put(subCategory, subLocations);
			}
			subLocations.add(location);
		}
	}

	public boolean hasLocations(CategoryEnum category) {
		return categoryLocations.containsKey(category);
	}

	/** every place of the category, or null when it has none */
	public List<Location> getDefaultCategorySpecificLocations(CategoryEnum category) {
		return categoryLocations.get(category);
	}

	/** whether the category with this name has places in sub-categories */
	public boolean hasSubCategories(String categoryName) {
		return subCategoryLocations.containsKey(CategoryEnum.valueOf(categoryName));
	}

	/** the category's sub-category names in feed order, empty when it has none */
	public Set<String> getCategorySubCategoryKeys(CategoryEnum category) {
		Map<String, List<Location>> subCategories = subCategoryLocations.get(category);
		return subCategories == null ? Collections.<String>emptySet() : subCategories.keySet();
	}

	/** the places of one sub-category of the category, empty when there are none */
	public List<Location> geSubCategorySpecificLocations(CategoryEnum category, String subCategory) {
		Map<String, List<Location>> subCategories = subCategoryLocations.get(category);
		List<Location> locations = subCategories == null ? null : subCategories.get(subCategory);
		return locations == null ? new ArrayList<Location>() : locations;
	}
}
