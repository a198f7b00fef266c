/*
 * Builds, for one upgrade level, the list of Callable PDB upgrade jobs (PdbThreads) that a caller
 * can run. The PDB seed is considered first, then each configured PDB is checked against the
 * database for that level. Per-level helpers record their outcome in shared message fields. A
 * query failure or an unknown level is put on the queue and written to the JSON status, then ends
 * the build with an AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DbUpgCallList {
  private final Language lang = Language.getInstance();
  /**
   * These message fields and isException hold the state of the most recent failure and are
   * overwritten by the helper methods as well.
   */
  private String msgeng = "";
  private String msgloc = "";
  private String msgerr = "";
  private String errorMessage = "";
  private boolean isException = false;
  
  private final Database database;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final DbUpgOpen dbUpgOpen;
  private final String stageName;
  private final DbUpgThreads dbUpgThreads;
  private final BlockingQueue<String> queue;
  private final ManageStatus manageStatus;
  private final String targetHome;
  private final boolean isSinglePdb;
  
  public DbUpgCallList(final Database database,
                       final UpgradeConfig upgCfg,
                       final UpgLogger logger,
                       final DbUpgOpen dbUpgOpen,
                       final String stageName,
                       final DbUpgThreads dbUpgThreads,
                       final BlockingQueue<String> queue) {
    this.database = database;
    this.upgCfg = upgCfg;
    this.logger = logger;
    targetHome = upgCfg.getTargetHome();
    manageStatus = ManageStatus.getInstance();
    this.dbUpgOpen = dbUpgOpen;
    this.stageName = stageName;
    this.dbUpgThreads = dbUpgThreads;
    this.queue = queue;
    // Set from the config's isNcdb20; when true, no seed job is ever added.
    this.isSinglePdb = upgCfg.isNcdb20();
  }

  /**
   * <p>
   * Builds the list of PDB upgrade jobs for the given upgrade level.
   * </p>
   * <p>
   * This does the following:
   * <ol>
   * <li>At level ONE, if the seed is not in the PDB list and this is not a
   * single PDB, create a job for it</li>
   * <li>For each pdb, add a job if it belongs to the upgrade level</li>
   * </ol>
   * </p>
   * 
   * @param upgradeLevel
   *          upgrade level to build the jobs for
   * @return the list of upgrade jobs
   * @throws AutoUpgException
   */
  public List<Callable<Integer>> createPdbUpgradeList(UpgradeLevel upgradeLevel)
      throws AutoUpgException {
    // The fields persist between calls, so they are reset here; a leftover isException from an
    // earlier failure would make the finally block below throw for the first PDB of this call.
    msgeng = "";
    msgloc = "";
    msgerr = "";
    errorMessage = "";
    isException = false;
    logger.info(lang.entxt("START"));

    List<Callable<Integer>> pdbUpgTasks = new ArrayList<Callable<Integer>>();
    // Any seed job is added before the loop, so at level ONE it is the first job in the returned
    // list.
    processSeed(pdbUpgTasks, upgradeLevel);

    // PDBs are processed in config order; for each one, only the helper for the requested level
    // decides whether jobs are added.
    for (String pdb : upgCfg.getPdbNamesList()) {
      try {
        switch (upgradeLevel) {
          case ONE:
            processPdbsLevel1(pdb, pdbUpgTasks, upgradeLevel);
            break;
          case TWO:
          case THREE:
            processPdbsLevel2And3(pdb, pdbUpgTasks, upgradeLevel);
            break;
          case FOUR:
            processPdbsLevel4(pdb, pdbUpgTasks, upgradeLevel);
            break;
          default:
            // Setting isException means the finally block writes the status and throws a new
            // AutoUpgException with errorMessage, which replaces the one thrown below.
            isException = true;
            msgeng = lang.entxt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
            msgloc = lang.txt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
            errorMessage = Constants.ERROR1412 + "#" + msgloc;
            logger.error(msgeng, msgloc);
            try {
              queue.put(errorMessage);
            } catch (InterruptedException ee) {
              msgerr = msgerr + " | " + ee.getMessage();
              errorMessage = errorMessage + " | " + ee.getMessage();
            }
            throw new AutoUpgException(msgeng);
        }
      } catch (SQLException e) {
        // The error is queued rather than thrown here, but the finally block then throws, so the
        // loop stops at the first failing PDB and later PDBs get no jobs.
        isException = true;
        msgeng = lang.entxt("DBAPP_QUERY_FAILED", pdb);
        msgloc = lang.txt("DBAPP_QUERY_FAILED", pdb);
        errorMessage = Constants.ERROR1412 + "#" + msgloc;
        logger.error(msgeng, e, msgloc);
        // When the SQLException has no message, the stack trace is used so the queued text still
        // holds some detail.
        if (e.getMessage() != null && !e.getMessage().equals("")) {
          msgerr = e.getMessage();
        } else {
          msgerr = Arrays.toString(e.getStackTrace());
        }
        errorMessage = errorMessage + " " + msgerr;
        try {
          queue.put(errorMessage);
        } catch (InterruptedException ee) {
          msgerr = msgerr + " | " + ee.getMessage();
          errorMessage = errorMessage + " | " + ee.getMessage();
        }
      } catch (AutoUpgException e) {
        // When an AutoUpgException comes from opening the application root, isException stays
        // false, so no status is written and STOP is still logged.
        throw e;
      } finally {
        if (isException) {
          try {
            // Status is written with code 1 and the localized message; a failure to write is only
            // logged as a warning, so the throw below still happens.
            manageStatus.writeJsonStatus(upgCfg.getDbName(), this.stageName, 1,
                msgloc, lang.txt("NONE"), lang.txt("MANUAL"),
                lang.txt("NONE"), true, msgerr);
          } catch (UpgException ee) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                lang.txt("CONTINUE"));
            logger.warn(msgeng, ee, msgloc);
          }
          throw new AutoUpgException(errorMessage);
        }
        // Reached only for PDBs that did not fail, so STOP is logged once per successful PDB
        // although START was logged once per call.
        logger.info(lang.entxt("STOP"));
      }
    }
    return pdbUpgTasks;
  }

  // Process seed if required at this update level
  private void processSeed(List<Callable<Integer>> pdbUpgTasks, UpgradeLevel upgradeLevel) {
    // Special handling for PDB SEED
    if (upgradeLevel != UpgradeLevel.ONE) {
      return;
    }
    // A single PDB has no seed to upgrade.
    if (isSinglePdb) {
      return;
    }
    // If PDB$SEED is listed explicitly, it is left to the loop, where isLevel1 decides; this
    // prevents a duplicate seed job.
    if (!upgCfg.getPdbNamesList().contains("PDB$SEED")) {
      logger.info(lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), "PDB$SEED"));
      pdbUpgTasks.add(new PdbThreads(dbUpgThreads, "PDB$SEED", upgCfg, 
          logger, upgradeLevel));      
    }
  }

  // Process PDBS in level 1
  private void processPdbsLevel1(final String pdb, 
                                 List<Callable<Integer>> pdbUpgTasks, 
                                 UpgradeLevel upgradeLevel) throws SQLException {
    // upgrade Level 1
    if (database.isLevel1(pdb)) {
      msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
      logger.info(msgeng);
      pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel));
    } else {
      msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
      logger.info(msgeng);
    }
  }

  // Process pdbs at level 2 and 3
  private void processPdbsLevel2And3(final String pdb, 
                                     List<Callable<Integer>> pdbUpgTasks, 
                                     UpgradeLevel upgradeLevel) throws AutoUpgException, SQLException {
    // The application root is opened before it is queried for its level 2 or 3 PDBs.
    dbUpgOpen.openAppRoot(database, pdb, upgradeLevel);
    // Null means this PDB has no level 2 or 3 work; otherwise the result is a comma-separated list
    // of PDB names.
    final String AppRootClonePdbs = database.isLevel2or3(pdb);
    if (AppRootClonePdbs != null) { // this is Level 2 or 3 or both
      // The jobs are created for the listed names, not for pdb itself; for example "APP1,,APP2"
      // splits into three entries, and the empty one is skipped, giving two jobs.
      final String[] pdbNames = AppRootClonePdbs.split(",");
      for (String pdbName : pdbNames) {
        if(pdbName != null && !pdbName.equals("")) {
          msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdbName);
          logger.info(msgeng);
          pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdbName, upgCfg, 
                                         logger, upgradeLevel));
        }
      }
    } else {
      msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
      logger.info(msgeng);
    }
  }
  
  //Process pdbs at level 4
  private void processPdbsLevel4(final String pdb,
                                 List<Callable<Integer>> pdbUpgTasks,
                                 UpgradeLevel upgradeLevel) throws SQLException {
      // upgrade Level 4
      if (database.isLevel4(pdb)) {
        msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
        logger.info(msgeng);
        pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg,
                                       logger, upgradeLevel));
      } else {
        msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
        logger.info(msgeng);
      }
    }
}
