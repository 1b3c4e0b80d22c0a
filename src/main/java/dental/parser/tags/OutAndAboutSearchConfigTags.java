/*
 * Groups string constants, each holding its own name in lower case, for the parser code to refer
 * to.
 */
package dental.parser.tags;

public interface OutAndAboutSearchConfigTags {
	public static final String CFG = "cfg";
	public static final String NM = "nm";
	public static final String SP = "sp";
	public static final String AP = "ap";
	public static final String SRC = "src";
	public static final String PRG = "prg";
	public static final String ST = "st";
	public static final String PS = "ps";
	public static final String ID = "id";
}
