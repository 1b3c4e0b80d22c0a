package ie.velvinor.lx.feeds.outandabout;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the Categories feed. The image names are relative to the feed's base URL:
 * {@code mapImage} is the pin of its places, {@code image} its picture.
 */
public class OutAndAboutCategory {
	public String id;
	public String title;
	public String mapImage;
	public String image;
	public List<OutAndAboutSubCategory> outAndAboutSubCategories = new ArrayList<OutAndAboutSubCategory>();
}
