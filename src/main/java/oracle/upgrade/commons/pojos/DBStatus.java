package oracle.upgrade.commons.pojos;

/**
 * Instance status as shown by the STATUS column of v$instance.
 */
public enum DBStatus {

	OPEN("OPEN"), MOUNTED("MOUNTED"), OPEN_MIGRATE("OPEN MIGRATE"), CLOSED("CLOSED");

	private String columnVal;

	private DBStatus(String columnVal) {
		this.columnVal = columnVal;
	}

	public String getColumnVal() {
		return columnVal;
	}

	/**
	 * Exact, case-sensitive match on the column text: "OPEN MIGRATE" gives OPEN_MIGRATE, while
	 * null or any unknown text gives CLOSED.
	 */
	public static DBStatus getStatus(String status) {
		if (status == null) {
			return CLOSED;
		}
		if (status.equals(OPEN.columnVal)) {
			return OPEN;
		}
		if (status.equals(MOUNTED.columnVal)) {
			return MOUNTED;
		}
		if (status.equals(OPEN_MIGRATE.columnVal)) {
			return OPEN_MIGRATE;
		}
		return CLOSED;
	}

}
