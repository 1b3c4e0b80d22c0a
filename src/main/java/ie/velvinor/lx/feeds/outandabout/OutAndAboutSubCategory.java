package ie.velvinor.lx.feeds.outandabout;

/**
 * A sub-category of an OutAndAboutCategory.
 */
public class OutAndAboutSubCategory {
	public String id;
	public String title;
}
