/*
 * Static helpers for dispatcher database steps: reading and switching the open mode of the
 * PDB$SEED container through a Database handle, and checking whether source and target databases
 * report the same version. The seed helpers log a start and finish message around the call and
 * rethrow failures as AutoUpgException with an error code, "#", and the cause.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DispatcherDBHelper 
{
  public static DBOpenMode checkOpenModeSeed(Database db, UpgLogger logger) throws AutoUpgException 
  {
    Language lang = Language.getInstance();
    final String comm = "CHECK OPEN MODE";
    try
    {
      logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", comm));
      DBOpenMode openMode = db.getDbOpenMode("PDB$SEED");
      logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", comm));
      return openMode;
    } 
    catch (Exception sq)
    {
      logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", comm, sq.getMessage()));
      throw new AutoUpgException(Constants.ERROR1603 + "#" + sq);
    }
  }
  
  public static void setReadWriteSeed(Database db, UpgLogger logger) throws AutoUpgException
  {
    Language lang = Language.getInstance();
    final String comm = "SET PDB$SEED TO OPEN IN READ WRITE MODE";
    try {
      // When the database status is OPEN_MIGRATE, nothing is changed or logged.
      if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
        logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", comm));
        db.setPdbSeedReadWrite();
        logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", comm));
      } 
    } 
    catch (AutoUpgException sq) 
    {
      logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", comm, sq.getMessage()));
      throw new AutoUpgException(Constants.ERROR1603 + "#" + sq);
    }
  }
  
  public static void setReadOnlySeed(Database db, UpgLogger logger) throws AutoUpgException
  {
    Language lang = Language.getInstance();
    try
    {
      // Mirrors setReadWriteSeed: skipped under OPEN_MIGRATE, and only AutoUpgException is
      // rewrapped as ERROR1603.
      if (db.getDbStatus() != DBStatus.OPEN_MIGRATE) {
        logger.info(lang.entxt("DISPATCHER_DB_COMMAND_STARTED", "SET PDB$SEED TO OPEN READ ONLY"));
        db.setPdbSeedReadOnly();
        logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED", "SET PDB$SEED TO OPEN READ ONLY"));
      } 
    } 
    catch (AutoUpgException sq)
    {
      logger.info(lang.entxt("DISPATCHER_DB_COMMAND_FINISHED_WITH_ERROR", "SET PDB$SEED TO OPEN READ ONLY", sq.getMessage()));
      throw new AutoUpgException(Constants.ERROR1603 + "#" + sq);
    } 
  }


  /**
   * Returns the trimmed version column of v$instance on whichever connection is passed.
   * canConvCDBSameVersion calls it for both source and target, and dbName only labels the error.
   */
  private static String findTargetDBVersion(ExecuteSql sql, String dbName, UpgLogger logger) throws AutoUpgException {

    String version = "";
    Language lang = Language.getInstance();
    try {
      version = sql.simpleQuery("select version from v$instance;").trim();
    } catch (SQLException e) {
      logger.error(lang.entxt("UCV_VERSION_QUERY_ERR", dbName), e, lang.txt("UCV_VERSION_QUERY_ERR", dbName));
      throw new AutoUpgException(Constants.ERROR1608 + "#" + lang.txt("UCV_VERSION_QUERY_ERR", dbName));
    }
    return version;
  }

  /**
   * Connects without an upgrade config: to the source SID through the source home, and to the
   * target CDB through the target home.
   */
  public static boolean canConvCDBSameVersion(UpgLogger logger, UpgradeConfig upgCfg) throws AutoUpgException{
    boolean precondMetter = false;
    ExecuteSql sql1 = ExecuteSql.execNoConfig(upgCfg.getSourceHome(), upgCfg.getSID(),
            upgCfg.getSourceTnsAdminDir(), logger);
    ExecuteSql sql2 = ExecuteSql.execNoConfig(upgCfg.getTargetHome(), upgCfg.getTargetCdb(),
            upgCfg.getTargetTnsAdminDir(), logger);
    String sourceVersion = findTargetDBVersion(sql1, upgCfg.getDbName(), logger).trim();
    String targetVersion = findTargetDBVersion(sql2, upgCfg.getTargetCdb(), logger).trim();
    // Exact string comparison: "19.0.0.0.0" on both sides yields true, but "19.0.0.0.0" against
    // "21.0.0.0.0" yields false.
    if (sourceVersion.equals(targetVersion)){
      precondMetter = true;
    }
    return precondMetter;
  }

}
