package ie.velvinor.lx.feeds.outandabout;

import ie.velvinor.lx.feeds.LXFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Categories and Features tabs: a base location, places, and the filters the user picks from,
 * categories (with sub-categories) or features. The selected filter ids narrow the places: in a
 * categories feed a place matches when its category is selected, in a features feed when it has
 * every selected feature. With nothing selected every place matches.
 */
public class OutAndAboutAdvancedFeed extends LXFeed {

	/** set by the Categories screen: filter on categories rather than features */
	public boolean isCategoriesFeed;
	/** the view to open on, as numeric text (1 map, 2 list, ...), or null */
	public String defaultView;
	/** image service URL, already inside its query: "&wd=&ht=&im=" are appended */
	public String imageCacheUrl;

	private String baseUrl;
	private String zoom;
	private String distanceMetric;
	private String reviews;
	private OutAndAboutLocation baseLocation;

	private final List<OutAndAboutLocation> locations = new ArrayList<OutAndAboutLocation>();
	private final List<OutAndAboutCategory> outAndAboutCategories = new ArrayList<OutAndAboutCategory>();
	private final List<OutAndAboutFeature> outAndAboutFeatures = new ArrayList<OutAndAboutFeature>();
	private final List<String> selectedFilterList = new ArrayList<String>();

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setZoom(String zoom) {
		this.zoom = zoom;
	}

	/** "k" for kilometres, anything else miles */
	public String getDistanceMetric() {
		return distanceMetric;
	}

	public void setDistanceMetric(String distanceMetric) {
		this.distanceMetric = distanceMetric;
	}

	public void setReviews(String reviews) {
		this.reviews = reviews;
	}

	public OutAndAboutLocation getBaseLocation() {
		return baseLocation;
	}

	public void setBaseLocation(OutAndAboutLocation baseLocation) {
		this.baseLocation = baseLocation;
	}

	public void addLocation(OutAndAboutLocation location) {
		locations.add(location);
	}

	public List<OutAndAboutCategory> getOutAndAboutCategories() {
		return outAndAboutCategories;
	}

	public List<OutAndAboutFeature> getOutAndAboutFeatures() {
		return outAndAboutFeatures;
	}

	public void addToSelectedFilterList(String id) {
		if (!selectedFilterList.contains(id)) {
			selectedFilterList.add(id);
		}
	}

	public void removeFromSelectedFilterList(String id) {
		selectedFilterList.remove(id);
	}

	/** the places that match the selected filters, in feed order */
	public List<OutAndAboutLocation> getLocationsMatchingSelectedFilters() {
		List<OutAndAboutLocation> matching = new ArrayList<OutAndAboutLocation>();
		for (OutAndAboutLocation location : locations) {
			if (selectedFilterList.isEmpty()
					|| (isCategoriesFeed ? selectedFilterList.contains(location.getCategory())
							: location.getFeatures().containsAll(selectedFilterList))) {
				matching.add(location);
			}
		}
		return matching;
	}

	/** the number of places matching the selected filters, as text to show */
	public String getMatchingResults() {
		return String.valueOf(getLocationsMatchingSelectedFilters().size());
	}

	/** the categories, in feed order, that have at least one of the given places */
	public List<OutAndAboutCategory> getSelectedOutAndAboutCategories(List<OutAndAboutLocation> locationsInView) {
		List<OutAndAboutCategory> categories = new ArrayList<OutAndAboutCategory>();
		for (OutAndAboutCategory category : outAndAboutCategories) {
			if (!getCategoryLocations(category.id, locationsInView).isEmpty()) {
				categories.add(category);
			}
		}
		return categories;
	}

	public OutAndAboutCategory getCategoryById(String categoryId) {
		for (OutAndAboutCategory category : outAndAboutCategories) {
			if (category.id.equals(categoryId)) {
				return category;
			}
		}
		return null;
	}

	/** the given places that are in the category */
	public List<OutAndAboutLocation> getCategoryLocations(String categoryId, List<OutAndAboutLocation> locationsInView) {
		List<OutAndAboutLocation> categoryLocations = new ArrayList<OutAndAboutLocation>();
		for (OutAndAboutLocation location : locationsInView) {
			if (categoryId.equals(location.getCategory())) {
				categoryLocations.add(location);
			}
		}
		return categoryLocations;
	}

	/** whether any of the given places lacks a sub-category in a category that has sub-categories */
	public boolean hasLocationsWithoutSubCategory(List<OutAndAboutLocation> locationsInView) {
		for (OutAndAboutLocation location : locationsInView) {
			OutAndAboutCategory category = getCategoryById(location.getCategory());
			if (category != null && !category.outAndAboutSubCategories.isEmpty() && !hasSubCategory(location)) {
				return true;
			}
		}
		return false;
	}

	/** the given places of the category that have no sub-category */
	public List<OutAndAboutLocation> getLocationsWithoutSubCategory(String categoryId, List<OutAndAboutLocation> locationsInView) {
		List<OutAndAboutLocation> withoutSubCategory = new ArrayList<OutAndAboutLocation>();
		for (OutAndAboutLocation location : getCategoryLocations(categoryId, locationsInView)) {
			if (!hasSubCategory(location)) {
				withoutSubCategory.add(location);
			}
		}
		return withoutSubCategory;
	}

	public List<OutAndAboutLocation> getLocationsMatchingSubCategory(String subCategoryId, List<OutAndAboutLocation> locationsInView) {
		List<OutAndAboutLocation> subCategoryLocations = new ArrayList<OutAndAboutLocation>();
		for (OutAndAboutLocation location : locationsInView) {
			if (subCategoryId.equals(location.getSubCategoryId())) {
				subCategoryLocations.add(location);
			}
		}
		return subCategoryLocations;
	}

	private static boolean hasSubCategory(OutAndAboutLocation location) {
		return location.getSubCategoryId() != null && location.getSubCategoryId().length() > 0;
	}

	/** the category's pin image name, or null when the category is unknown or has none */
	public String getPinImageForCategory(String categoryId) {
		OutAndAboutCategory category = getCategoryById(categoryId);
		return category == null ? null : category.mapImage;
	}

	/** the full URL of the feature's icon, or null when the feature is unknown */
	public String getFilterImageUrlMatchingId(String featureId) {
		for (OutAndAboutFeature feature : outAndAboutFeatures) {
			if (feature.id.equals(featureId)) {
				return baseUrl + feature.image;
			}
		}
		return null;
	}
}
