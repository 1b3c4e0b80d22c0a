/*
 * Groups string constants holding their names in lower case; la and lo are already named in lower
 * case. SP holds the same value as the constant of that name in the other tags interface.
 */
package dental.parser.tags;

public interface SearchTags {
	public static final String ANP = "anp";
	public static final String STATE = "state";
	public static final String ALL = "all";
	public static final String SP = "sp";
	public static final String la = "la";
	public static final String lo = "lo";
	public static final String CITY = "city";
	public static final String OA = "oa";
	public static final String ONM = "onm";
	public static final String GRP = "grp";
}
