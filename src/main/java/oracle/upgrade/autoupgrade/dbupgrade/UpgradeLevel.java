package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * Defines levels for the upgrade process.
 *
 * <br>
 * <ul>
 * <li>ZERO (No Database is upgraded),
 * <li>ONE (Container databases are opened in upgrade mode and upgraded)
 * <li>TWO (No Database is upgraded but the database is put in upgrade mode, catupgrd.sql is run and
 * the database is shutdown, so ONE becomes startable)
 * <li>THREE (Pluggable databases are invoked)
 * </ul>
 */
public enum UpgradeLevel {
  // @formatter:off
  /** No database is upgraded **/
  // ROOT is opened restricted
  // PDBs are mounted
  // Prerequisite checks are executed ONCE
  // Fixups are executed if "autofixup" is specified
  ZERO,

  // ROOT and PDBs are opened in upgrade mode
  // All databases are upgraded through catupgrd(fast), catctl or strctly the upgrade scripts
  // Prerequisite checks are NOT executed
  // No caches are recompiled for any module
  ONE,

  // No database is upgraded
  // ROOT and PDBs are shutdown
  // ROOT is restarted in upgrade
  // catupgrd.sql is run against ROOT ONLY
  // ROOT is shutdown so ONE may start up properly
  // No other operation is performed
  TWO,

  // No Database is upgraded
  // Every PDB is invoked so their caches(if any are recompiled)
  THREE,

  // After Upgrade
  // Post Upgrade fixes are executed
  // Cache maintenance is invoked
  // Reverts to: AFTER_UPGRADE
  FOUR

  // @formatter:on

}
