package oracle.upgrade.autoupgrade.utils.dbstate;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * This class keeps the CONCURRENT statistics preference of every container in
 * a map. If the database isn't a multitenant, the value is kept under the
 * database name.
 *
 */
class ConcurrentStat extends DBStateItem {

	/**
	 * Saved DBState files containing this item are read back after the upgrade; changing this
	 * value makes them unreadable.
	 */
	private static final long serialVersionUID = -7367174562867858207L;
	private final Language lang = Language.getInstance();

	/**
	 * Maps the container name (or the database name for a non-CDB) to the upper-cased CONCURRENT
	 * value read before the upgrade. The root is keyed "CDB$ROOT".
	 */
	private final Map<String, String> concurrentStats;

	ConcurrentStat(final UpgradeConfig upgcfg, final UpgLogger logger) {
		super(upgcfg, logger);
		concurrentStats = new HashMap<>();
		// Get value from source
		ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
		// CDB: root and every PDB
		if (upgcfg.isCdb()) {
			// A null container runs the query on the root.
			concurrentStats.put("CDB$ROOT", getConcurrentValue(source, upgcfg.getDbName(), null));
			for (String conName : upgcfg.getPdbNamesList()) {
				concurrentStats.put(conName, getConcurrentValue(source, upgcfg.getDbName(), conName));
			}
		} else {
			concurrentStats.put(upgcfg.getDbName(), getConcurrentValue(source, upgcfg.getDbName(), null));
		}
	}

	@Override
	boolean fixStateOnSource() {
		return fixConcurrentValue();
	}

	@Override
	boolean resetStateOnTarget() {
		return resetConcurrentValue();
	}

	/**
	 * Use a query to retrieve the CONCURRENT statistics preference from database.
	 * 
	 * @param db       connection of database
	 * @param dbName   target database name
	 * @param conName  target container, can be null
	 * @return the CONCURRENT preference value, empty if it can't be read
	 */
	private String getConcurrentValue(ExecuteSql db, String dbName, String conName) {
		String displayConName = (conName != null) ? conName : "";
		logger.info(lang.entxt("DBS_CONCURRENT_GET", dbName, displayConName));
		// Query the CONCURRENT preference
		String concurrentValue = db.simpleQueryNoError(conName,
				"SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM dual;");
		// A failed read is stored as an empty string. That is neither OFF nor FALSE, so the fix
		// step still sets OFF.
		if (concurrentValue == null) {
			concurrentValue = "";
			logger.warn(lang.entxt("DBS_CONCURRENT_PREF_ERR", dbName, displayConName));
		}
		logger.info(lang.entxt("DBS_CONCURRENT_PREF", dbName, displayConName, concurrentValue));
		return concurrentValue;
	}

	/**
	 * Set the concurrent preference value to a container.
	 * 
	 * @param newValue new statistics value
	 * @param sql      SQLEngine connection
	 * @param conName  target container name. If its a non-cdb null should be passed
	 * @return true if no exception raised, otherwise false
	 */
	private boolean setConcurrentValue(String newValue, ExecuteSql sql, String conName) {
		String displayConName = (conName != null) ? conName : "";
		// Double the quotes so the value stays inside the SQL literal
		String quotedValue = (newValue != null) ? newValue.replace("'", "''") : null;
		try {
			logger.info(lang.entxt("DBS_CONCURRENT_SET", upgcfg.getDbName(), displayConName, newValue));
			sql.quickSQL(conName, "EXEC DBMS_STATS.SET_GLOBAL_PREFS('CONCURRENT', '" + quotedValue + "');");
			return true;
		} catch (SQLException e) {
			// It shouldn't happen...
			logger.warn(lang.entxt("DBS_CONCURRENT_SET_ERR", newValue, upgcfg.getDbName(), displayConName));
			return false;
		}
	}

	/**
	 * Modify stats to have CONCURRENT value to OFF before an upgrade.
	 * 
	 * @return true if CONCURRENT was successful in all containers, otherwise false
	 */
	private boolean fixConcurrentValue() {
		// Fixing uses the source database before the upgrade; resetting uses the target
		// afterwards.
		ExecuteSql source = ExecuteSql.execFromSource(logger, upgcfg);
		boolean fixOK = true;
		// HashMap iteration, so containers are handled in no fixed order.
		for (String conName : concurrentStats.keySet()) {
			logger.info(lang.entxt("DBS_FIX_CONCURRENT", conName));
			String currentValue = concurrentStats.get(conName);
			// Values are upper-cased by the query, so only these two spellings count as disabled.
			if (Arrays.asList("OFF", "FALSE").contains(currentValue)) {
				// OFF == FALSE, no need to modify
				logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, currentValue));
				continue;
			}
			// The call comes before &&, so every container is processed even after a failure. The
			// root and a non-CDB pass a null container.
			fixOK = setConcurrentValue("OFF", source, (upgcfg.isCdb() && !conName.equals("CDB$ROOT")) ? conName : null)
					&& fixOK;
		}
		return fixOK;
	}

	/**
	 * Reset the concurrent preference value after an upgrade.
	 * 
	 * @return true if RESET was successful in all containers, otherwise false
	 */
	private boolean resetConcurrentValue() {
		ExecuteSql target = ExecuteSql.execFromTarget(logger, upgcfg);
		boolean resetOK = true;
		for (String conName : concurrentStats.keySet()) {
			logger.info(lang.entxt("DBS_RESET_CONCURRENT", conName));
			String originalValue = concurrentStats.get(conName);
			// Containers skipped here were never changed by fixConcurrentValue, so there is
			// nothing to restore.
			if (Arrays.asList("OFF", "FALSE").contains(originalValue)) {
				// OFF == FALSE, no need to restore
				logger.info(lang.entxt("DBS_CONCURRENT_SET_NOT_NEEDED", conName, originalValue));
				continue;
			}
			// Same ordering as in fixConcurrentValue: the call runs for every container even after
			// a failure.
			resetOK = setConcurrentValue(originalValue, target,
					(upgcfg.isCdb() && !conName.equals("CDB$ROOT")) ? conName : null) && resetOK;
		}
		return resetOK;
	}
}
