package ie.velvinor.lx.feeds.config;

/**
 * A group search criterion. For a criterion of the configuration, label is its display label and
 * name its short name; for a location, label is the criterion's short name and name the location's
 * value for it.
 */
public class GxSearchCriteria {
	public String label;
	public String name;
}
