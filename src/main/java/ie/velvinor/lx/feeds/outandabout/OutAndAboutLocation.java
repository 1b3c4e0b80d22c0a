package ie.velvinor.lx.feeds.outandabout;

import ie.velvinor.lx.feeds.Location;

/**
 * A place of the Categories or Features feed. Its category is the id of an OutAndAboutCategory,
 * and it may belong to one of that category's sub-categories.
 */
public class OutAndAboutLocation extends Location {

	private String subCategoryId;

	/** the id of the place's sub-category, null or "" when it has none */
	public String getSubCategoryId() {
		return subCategoryId;
	}

	public void setSubCategoryId(String subCategoryId) {
		this.subCategoryId = subCategoryId;
	}
}
