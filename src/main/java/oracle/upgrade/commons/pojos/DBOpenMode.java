/*
 * Maps an open-mode column value to one of four states, each constant keeping the exact text it
 * matches; CLOSED also serves as the fallback.
 */
package oracle.upgrade.commons.pojos;

public enum DBOpenMode {

	MOUNTED("MOUNTED"), READ_WRITE("READ WRITE"), READ_ONLY("READ ONLY"), CLOSED("CLOSED");

	private String columnVal;

	private DBOpenMode(String columnVal) {
		this.columnVal = columnVal;
	}

	public String getColumnVal() {
		return columnVal;
	}

	/**
	 * The match is exact and case-sensitive. For example, "READ WRITE" gives READ_WRITE, while
	 * null, "read write" or any other text gives CLOSED.
	 */
	public static DBOpenMode getOpenMode(String openMode) {
		if (openMode == null) {
			return CLOSED;
		}
		if (openMode.equals(MOUNTED.columnVal)) {
			return MOUNTED;
		}
		if (openMode.equals(READ_WRITE.columnVal)) {
			return READ_WRITE;
		}
		if (openMode.equals(READ_ONLY.columnVal)) {
			return READ_ONLY;
		}
		return CLOSED;
	}

}
