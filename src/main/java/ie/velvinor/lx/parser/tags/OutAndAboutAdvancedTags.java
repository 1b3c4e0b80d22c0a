/*
 * Extra short XML tag names added on top of OutAndAboutTags, each constant named after its own
 * upper-cased value. Some values, such as "im", "id" and "nm", also appear in other tag
 * interfaces, so a value alone does not tell which feed it belongs to.
 */
package ie.velvinor.lx.parser.tags;

public interface OutAndAboutAdvancedTags extends OutAndAboutTags {

	public static final String IM = "im";
	public static final String IMC = "imc";
	public static final String PRG = "prg";
	public static final String PI = "pi";
	public static final String DI = "di";
	public static final String MI = "mi";
	public static final String CID = "cid";
	public static final String SCT = "sct";
	public static final String SCID = "scid";
	public static final String ID = "id";
	public static final String FTR = "ftr";
	public static final String CT = "ct";
	public static final String FTRS = "ftrs";
	public static final String VW = "vw";
	public static final String NM = "nm";
	public static final String CTS = "cts";
}
