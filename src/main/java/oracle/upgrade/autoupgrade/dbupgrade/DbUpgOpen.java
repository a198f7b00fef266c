/*
 * Opens a database container in the mode an upgrade stage needs, choosing between upgrade mode and
 * a normal restricted open. openAppRoot checks whether a PDB is an application root and, only if
 * so, delegates to openPdb. openPdb handles non-root containers and decides the mode from the
 * UpgradeLevel and the database or application root status. openDb handles only CDB$ROOT or a
 * non-CDB, starting it with a pfile whose path depends on the deploy mode. Each method returns the
 * Integer status of the Database call it makes, or 0 when it opens nothing.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Opens the database at different levels to perform database upgrade
 *
 */
public final class DbUpgOpen {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ManageStatus manageStatus;
  private final BlockingQueue<String> queue;
  private final String stageName;
  private final String dbName;
  private final String tmpDir;
  private final String sid;

  public DbUpgOpen(UpgradeConfig upgCfg, UpgLogger logger,
                   BlockingQueue<String> queue, String stageName) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.queue = queue;
    this.stageName = stageName;
    this.manageStatus = ManageStatus.getInstance();
    // Lower-cased once here because it is the key under which openAppRoot writes the JSON stage
    // status.
    this.dbName = upgCfg.getDbName().toLowerCase();
    // Temp directory that holds the per-SID pfiles used by openDb outside UPGRADE deploy mode.
    this.tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
    this.sid = upgCfg.getSID();
  }

  /**
   * Returns 0 without opening anything when containerName is null or the container is not an
   * application root. A failed app-root query is reported three ways before the exception is
   * thrown: log, JSON status and the queue.
   */
  public Integer openAppRoot(Database database, String containerName, UpgradeLevel upgradeLevel)
      throws AutoUpgException {

    Integer retStat = 0;
    boolean isPdbAppRoot = false;
    String errorMessage = " ";
    boolean isUpgradeMode = true;

    logger.info(lang.entxt("START"));
    if (containerName != null) {
      try {
        isPdbAppRoot = database.isPdbAppRoot(containerName);
      } catch (SQLException e) {
        String msgeng = "";
        String msgloc = "";
        String msgerr = "";
        msgeng = lang.entxt("DBAPP_QUERY_FAILED", containerName);
        msgloc = lang.txt("DBAPP_QUERY_FAILED", containerName);
        // The queued and thrown text has the form ERROR1412#<localized message> <detail>, where
        // the detail is the SQL error message.
        errorMessage = Constants.ERROR1412 + "#" + msgloc;
        logger.info(msgeng, e, msgloc);
        isPdbAppRoot = false;
        if (e.getMessage() != null && !(e.getMessage().equals(""))) {
          msgerr = e.getMessage();
        } else {
          // An empty or null SQL message is replaced by the stack trace, so the error text always
          // carries some detail.
          msgerr = Arrays.toString(e.getStackTrace());
        }
        errorMessage = errorMessage + " " + msgerr;
        try {
          manageStatus.writeJsonStatus(dbName, stageName, 1, msgloc,
              lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true,
              msgerr);
        } catch (UpgException ee) {
          msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
              lang.entxt("CONTINUE"));
          msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
          // A status-file write failure only warns, so the queue message and the exception below
          // still happen.
          logger.warn(msgeng, ee, msgloc);
        }
        try {
          queue.put(errorMessage);
        } catch (InterruptedException ee) {
          // If interrupted while queueing, the interruption text is appended and the exception is
          // still thrown.
          errorMessage = errorMessage + " " + ee.getMessage();
        }
        throw new AutoUpgException(errorMessage);
      }
      if (isPdbAppRoot) {
        // At level THREE the application root is opened normally rather than in upgrade mode.
        if (upgradeLevel == UpgradeLevel.THREE) {
          isUpgradeMode = false;
        }
        // Level ZERO is passed so that openPdb neither returns early, as it does for TWO and
        // THREE, nor takes its FOUR-only status lookup.
        retStat = openPdb(database, containerName, isUpgradeMode, UpgradeLevel.ZERO);
      }
    }
    logger.info(lang.entxt("STOP"));
    return retStat;
  }

  public Integer openPdb(Database database, String containerName, boolean isUpgradeMode,
                         UpgradeLevel upgradeLevel) {
    Integer retStat = 0;

    logger.info(lang.entxt("START"));
    // Levels TWO and THREE open no PDB here and report success.
    if (upgradeLevel == UpgradeLevel.TWO || upgradeLevel == UpgradeLevel.THREE) {
      logger.info(lang.entxt("STOP"));
      return retStat;
    }
    // The root is compared case-insensitively and left to openDb; a null name also opens nothing.
    if (containerName != null && (!containerName.toUpperCase().equals("CDB$ROOT"))) {
      if (isUpgradeMode) {
        retStat = database.dbOpenPdbForUpgrade(containerName);
      } else {
        DBStatus dbStatus;
        // After upgrade, a PDB is opened for upgrade by default, but if it belongs to an
        // application root that is already open it gets a normal restricted open instead.
        if (upgradeLevel == UpgradeLevel.FOUR) {
          dbStatus = DBStatus.OPEN_MIGRATE;
          /*
           * Some additional scenarios to find out the container is app pdb
           */
          try {
            String appRootConName = database.getAppRootFromAppPdb(containerName);
            if (appRootConName != null) {
              boolean appRootOpened = database.isDBOpened(appRootConName, false, false);
              if (appRootOpened) {
                dbStatus = DBStatus.OPEN;
              }
            }
          } catch (SQLException e) {
            // If the application root lookup fails, the container falls back to an upgrade-mode
            // open.
            dbStatus = DBStatus.OPEN_MIGRATE;
          }
        } else {
          // For levels other than FOUR, the mode follows the status reported by the database
          // itself.
          dbStatus = database.getDbStatus();
        }
        if (dbStatus != DBStatus.OPEN_MIGRATE) {
          retStat = database.dbOpenPdbNormalRestricted(containerName);
        } else {
          retStat = database.dbOpenPdbForUpgrade(containerName);
        }
      }
    }
    logger.info(lang.entxt("STOP"));
    return retStat;
  }

  public Integer openDb(Database database, String containerName, boolean isUpgradeMode) {
    Integer retStat = 0;

    // Pfile path for during upgrade
    String duringUpgradePfile = "";

    // Pfile path for after upgrade
    String afterUpgradePfile = "";

    logger.info(lang.entxt("START"));

    // Outside UPGRADE deploy mode, both pfiles live in the temp directory and are named by scope
    // prefix plus SID, for example SID orcl gives <prefix>orcl.ora.
    duringUpgradePfile = tmpDir + Constants.FILE_SEP
        + PFileScope.DURING_UPGRADE.getFileNamePrefix() + this.sid + ".ora";
    afterUpgradePfile = tmpDir + Constants.FILE_SEP
        + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + this.sid + ".ora";
    if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
      // In UPGRADE deploy mode both paths are replaced by the DURING_UPGRADE catctl pfile in the
      // dbupgrade directory.
      duringUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
          + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl" + ".ora";
      afterUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
          + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl" + ".ora";
    }

    // Only the root or a non-CDB is started here; for any PDB name the method returns 0 untouched.
    if (containerName == null || (containerName.toUpperCase().equals("CDB$ROOT"))) {
      if (isUpgradeMode) {
        retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
      } else {
        retStat = database.dbOpenRestrictedRootOnly(afterUpgradePfile);
      }
    }
    logger.info(lang.entxt("STOP"));
    return retStat;
  }

}
