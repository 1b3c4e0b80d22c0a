package ie.velvinor.lx.gx;

/**
 * The four levels of the group search, 1 the broadest. The screen marks the deepest level its
 * configuration has.
 */
public enum GxSearchLevelEnum {
	GX_LEVEL_1(1, "Level 1"), GX_LEVEL_2(2, "Level 2"), GX_LEVEL_3(3, "Level 3"), GX_LEVEL_4(4, "Level 4");

	public final int index;
	public String label;
	public boolean isDeepestLevel;

	private GxSearchLevelEnum(int index, String label) {
		this.index = index;
		this.label = label;
	}

	/** the level below the one with this index, or null for the last one */
	public static GxSearchLevelEnum getChildSearchLevel(int index) {
		for (GxSearchLevelEnum level : values()) {
			if (level.index == index + 1) {
				return level;
			}
		}
		return null;
	}
}
