/*
 * Runs the database upgrade for one job and reports a status where 0 means success and any other
 * value failure. For a non-CDB, one container goes through opening in upgrade mode, the upgrade,
 * reopening in normal mode and the compile step. For a CDB, the root goes through those steps
 * first. The PDBs then run on a fixed thread pool, one task list per upgrade level, in enum order.
 * Each container run starts a CatctlThreadMon thread that shares the percentage table built in the
 * constructor, and a finally block stops it. Errors are logged and also put on the message queue.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class DbUpgThreads extends BackBone {
  /**
   * Handle language conversions.
   */
  private static final Language lang = Language.getInstance();
  private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
  private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
  /**
   * Milliseconds passed to Thread.join, so the wait for a monitor thread to exit lasts at most 20
   * seconds.
   */
  private static final long MAX_JOIN_SLEEP = 20000;
  private static final long MAX_PDB_THREADS = 2;
  public static final String UPGRADE_RUNNING = lang.txt("UPGRADE_RUNNING");
  public static final String COMPILE_RUNNING = lang.txt("COMPILE_RUNNING");
  public static final String NONEMSG = lang.txt("NONE");
  public static final String STARTMSG = lang.entxt("START");
  public static final String STOPMSG = lang.entxt("STOP");
  public static final String BEGINMSGL = lang.txt("BEGIN");
  public static final String BEGINMSG = lang.entxt("BEGIN");
  public static final String ENDMSGL = lang.txt("END");
  public static final String ENDMSG = lang.entxt("END");

  // Variable Area
  private ExecutorService service = null;
  private Future<Integer> task = null;

  private File testCatctlFile = new File(AUTOCATCTLTESTDAT);
  private File testFile = new File(AUTOUPGRADETESTDAT);
  /**
   * targetHome, sid and dbName stay empty until initGlobals runs, and dbUpgrade passes them to
   * CheckForErrors and uses dbName in file names and messages.
   */
  private String targetHome = "";
  private String sid = "";
  private String tmpDir = "";
  private String targetAdmin = "";
  private String dbName = "";
  private boolean isCdb = false;
  /**
   * Taken from isNcdb20; when true, dbUpgrade returns 0 for CDB$ROOT without doing any work.
   */
  private final boolean isSinglePdb;
  /**
   * The builder, the row list and the map are passed to every CatctlThreadMon, so all monitors of
   * this job work on the same rows.
   */
  private TableBuilder<UpgradePercentage> tableBuilder =  new TableBuilder<>();
  private List<UpgradePercentage> upgradePercentages = new ArrayList<>();
  /**
   * Keyed by the database name as configured (not lowercased) and holding the same list object as
   * upgradePercentages, so changes made to the list through either reference show in both.
   */
  private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable = new ConcurrentHashMap<>();
  private final DbUpgUtils dbUpgUtils;
  private final DbUpgOpen dbUpgOpen;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final ExecuteProcess executeProcess;
  private final ManageStatus manageStatus;
  private final String formattedDate;
  private final Date todaysDate;
  private final boolean isFirstExecution;
  private final BlockingQueue<String> queue;

  /**
   * This is the constructor for the upgrade class.
   *
   *
   * @param upgCfg Configuration Object
   * @param logger Logger Object
   * @param jobId The Job ID
   * @param executeProcess Execution type Object
   * @param formattedDate Formatted date String
   * @param todaysDate The date object
   * @param manageStatus Manage Status Object
   * @param isFirstExecution Is this the first execution of the status file
   * @param queue The Queue Object to use for sending messages
   */
  public DbUpgThreads(final UpgradeConfig upgCfg,
                      final UpgLogger logger,
                      final int jobId, final ExecuteProcess executeProcess,
                      final String formattedDate, final Date todaysDate,
                      final ManageStatus manageStatus,
                      final boolean isFirstExecution,
                      final BlockingQueue<String> queue) {
    // The job id is set before getJob() is used below for the stage name.
    setJobId(jobId);
    this.upgCfg = upgCfg;
    this.logger = logger;
    // The external variable defaults to using the Target database
    // for calling sql*plus.
    this.executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
    this.executeProcess = executeProcess;
    // isCdb must be set before initPercentagesTable runs at the end of the constructor; otherwise
    // a CDB would get the single non-CDB row.
    this.isCdb = upgCfg.isCdb();
    this.formattedDate = formattedDate;
    this.todaysDate = todaysDate;
    this.isFirstExecution = isFirstExecution;
    this.manageStatus = manageStatus;
    this.queue = queue;
    this.dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);

    this.dbUpgOpen = new DbUpgOpen(this.upgCfg, this.logger, this.queue,
        getJob().getStageName());
    this.isSinglePdb = upgCfg.isNcdb20();
    initPercentagesTable();
  }

  /**
   * Builds the starting progress rows. For a CDB with PDBs PDB1 and PDB2 the rows are CDB$ROOT
   * "0%", PDB1 "NOT STARTED" and PDB2 "NOT STARTED"; a non-CDB gets one row named after the
   * database at "0%". A second call would add duplicate rows and columns, and only the constructor
   * calls it.
   */
  private void initPercentagesTable() {

    if (isCdb) {
      upgradePercentages.add(new UpgradePercentage("CDB$ROOT", "0%"));
      for (String container : upgCfg.getPdbNamesList()) {
        upgradePercentages.add(new UpgradePercentage(container, "NOT STARTED"));
      }
    } else {
      upgradePercentages.add(new UpgradePercentage(upgCfg.getDbName(), "0%"));
    }
    percentagesTable.put(upgCfg.getDbName(), upgradePercentages);

    tableBuilder.addColumn(lang.txt("TB_CONTAINER"),
        UpgradePercentage::getConName);
    tableBuilder.addColumn(lang.txt("TB_PERCENTAGE"),
        UpgradePercentage::getPercentage);
  }

  /**
   * This is the driver for the dbuprade process.
   *
   * @return int
   *     <table><tr><td>0</td><td> if successful</td></tr>
   *            <tr><td>1</td><td> if error encountered</td></tr></table>
   *
   * @throws AutoUpgException If the upgrade raises an error
   */
  public int upgradeDriver() throws AutoUpgException {

    Integer retStat = 0;
    String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    // Path of the catctl abort file in the upgrade directory; whatever the result, it is deleted
    // after the upgrade if it exists.
    String catctlAbortFile = upgDir + Constants.FILE_SEP +
        "catctl_abort.txt";
    File file = new File(catctlAbortFile);
    logger.info(STARTMSG);

    // Fills targetHome, sid and dbName, which the container upgrade needs, so it must come before
    // either branch below.
    initGlobals();

    if (isCdb) {
      retStat = cdbUpgrade(manageStatus);
    } else {
      // A null container name and level ZERO mark the non-CDB path: dbUpgrade then also writes the
      // spfile at the end.
      retStat = dbUpgrade(null, manageStatus, UpgradeLevel.ZERO);
    }

    if (file.exists()) {
      // The boolean result of delete is not checked, so a file that cannot be removed does not
      // change the return value.
      file.delete();
    }
    return retStat;
  }

  /**
   * This method performs the actual upgrade.
   *
   * @param containerName The name of the container to upgrade
   * @param manageStatus The Status Manager Object
   * @param upgradeLevel The Level of this upgrade
   * @return Integer
   *      <table><tr><td>0</td><td> if successful</td></tr>
   *             <tr><td>1</td><td> if error encountered</td></tr></table>
   *
   * @throws AutoUpgException Error occured during normal upgrade processing,
   *     errors are logged, but should still be available to the caller.
   */
  public Integer dbUpgrade(final String containerName,
                           final ManageStatus manageStatus,
                           final UpgradeLevel upgradeLevel)
      throws AutoUpgException {
    Integer retStat = 0;
    CatctlThreadMon catctlThreadMon = null;
    Thread catctlThreadMonitor = null;
    Utilities utilities = new Utilities(logger);
    String msgeng = "";
    String msgloc = "";
    boolean isCompiling = true;
    boolean isUpgrading = true;
    long maxNoOfPhases = 0;
    Boolean isAllUsingRecomp = false;
    String errorMessage = NONEMSG;
    String exceptionString = null;
    // Display name for messages, for example dbName "orcl" and container "PDB1" give "orcl-pdb1";
    // with no container it is just "orcl".
    String dbNamDsp = containerName != null ? dbName + "-" +
        containerName.toLowerCase() : dbName;
    String statusDir = upgCfg.path(Directories.STATUS_DIR.name());
    ManageProgress manageProgress = manageStatus.getManageProgress();
    DbCreateSpFile dbCreateSpFile = null;
    // The resume file name depends on the container, so each PDB gets its own resume file that
    // CatctlThreadMon, CallUpgrade and CallCompile all receive.
    String resumeFileName = dbUpgUtils.getResumeName(containerName, dbName);
    File resumeFile = new File(resumeFileName);
    logger.info(STARTMSG);

    // A single PDB upgrade has no root to upgrade
    if (isSinglePdb && containerName != null &&
        containerName.equals("CDB$ROOT")) {
      logger.info(lang.entxt("SINGLE_PDB_UPGRADE")); //Skip if the container is root
      logger.info(STOPMSG);
      return retStat;
    }
    Database database = Database.useTarget(logger,
        upgCfg, getJob().getStageName());
    CheckForErrors checkForErrors = new CheckForErrors(targetHome,
        sid, logger, dbName, manageStatus, getJob().getStageName());

    // The phase count is handed to the monitor below as its maximum number of phases.
    maxNoOfPhases = dbUpgUtils.getPhaseCount(utilities, checkForErrors,
        executeProcess, containerName);

    catctlThreadMon =
        new CatctlThreadMon(upgCfg,
            dbUpgUtils.getCatctlLogFile(containerName, dbName, false,
            formattedDate),
            resumeFile, logger, containerName,
            utilities, maxNoOfPhases, manageStatus,
            todaysDate, queue, tableBuilder, upgradePercentages,
            percentagesTable, getJob().getJobId());
    catctlThreadMonitor = catctlThreadMon.getCatctlThreadMonitorId();
    // The monitor starts before the try block, so the finally block below can always stop and join
    // it, even when an open or upgrade step throws.
    catctlThreadMonitor.start();

    try {
      // Tell DBA that we are doing clone here
      if (upgradeLevel == UpgradeLevel.THREE) {
        msgeng = lang.entxt("DBAPP_ROOT_CLONE_START", dbNamDsp);
        msgloc = lang.txt("DBAPP_ROOT_CLONE_START", dbNamDsp);
        logger.info(msgeng, msgloc);
        isUpgrading = false;
      }

      // The flag is cleared on entry, so the loop body runs at most once.
      while (isUpgrading) {
        // Don't run this method again.
        isUpgrading = false;

        // Start phase 1 of the upgrade, open the database
        // in restricted mode for upgrade
        retStat = dbUpgOpen.openPdb(database, containerName, true, upgradeLevel);

        if (retStat != 0) {
          msgeng = lang.entxt("DBOPEN_UPGRADE_MODE_PDB_FAILED", dbNamDsp);
          msgloc = lang.txt("DBOPEN_UPGRADE_MODE_PDB_FAILED", dbNamDsp);
          logger.error(msgeng, msgloc);
          // Recorded so the finally block logs and queues the error even though no exception was
          // thrown.
          exceptionString = Constants.ERROR1408 + "#" + msgloc;
        }

        if (retStat == 0) {
          CallUpgrade callUpgrade = new CallUpgrade(containerName,
              database, upgCfg, logger, checkForErrors, resumeFile, formattedDate, dbUpgUtils,
              isFirstExecution,
              getJob().getJobId(), queue);
          retStat = callUpgrade.doUpgrade();

          if (retStat == 0) {
            try {
              // Marks the container at 100 in the status files once the upgrade returns 0.
              manageProgress.updateUpgradeStatus(statusDir, dbName, containerName,
                  UPGRADE_RUNNING, lang.txt("DONE"), 100, "0%", lang.txt("UPGRADE_SUCCESS", dbNamDsp));
            } catch (UpgException e) {
              msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(),
                  lang.entxt("CONTINUE"));
              msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(),
                  lang.txt("CONTINUE"));
              // A failed status write is only a warning; retStat stays 0 and the compile step
              // still runs.
              logger.warn(msgeng, e, msgloc);
            }
          }
        }
      } //end while

      // The monitor is told here that the upgrade part is over, before the compile opens the
      // database; dbStopMonitorThread calls stopUpgrade again later.
      catctlThreadMon.stopUpgrade();

      // All catcon processes must have finsished now.
      // Check return status of upgrade

      // if Level 2 upgrade, pause here for root to finish
      if (retStat == 0 && upgradeLevel == UpgradeLevel.TWO) {
        msgeng = lang.entxt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp);
        msgloc = lang.txt("DBAPP_ROOT_CLONE_WAIT", dbNamDsp);
        logger.info(msgeng, msgloc);
        isCompiling = false;
      }

      // Runs at most once; each break leaves with a nonzero retStat and the error text stored for
      // the finally block.
      while (retStat == 0 && isCompiling) {
        // Compile phase
        // Don't run this method again.
        isCompiling = false;

        // Open the database in normal mode for compile.
        retStat = dbUpgOpen.openPdb(database, containerName, false, upgradeLevel);

        if (retStat != 0) {
          msgeng = lang.entxt("DBOPEN_NORMAL_MODE_PDB_FAILED", dbNamDsp);
          msgloc = lang.txt("DBOPEN_NORMAL_MODE_PDB_FAILED", dbNamDsp);
          logger.error(msgeng, msgloc);
          exceptionString = Constants.ERROR1409 + "#" + msgloc;
          break;
        }

        // The PDB is opened in normal mode first and then openDb is called; both must return 0
        // before the compile.
        retStat = dbUpgOpen.openDb(database, containerName, false);
        if (retStat != 0) {
          msgeng = lang.entxt("DBOPEN_NORMAL_MODE_FAILED", dbNamDsp);
          msgloc = lang.txt("DBOPEN_NORMAL_MODE_FAILED", dbNamDsp);
          logger.error(msgeng, msgloc);
          exceptionString = Constants.ERROR1410 + "#" + msgloc;
          break;
        }

        // Adjust recovery_file_dest_size if required
        dbUpgUtils.adjustDBRecoveryDestSize(upgCfg, executeSql);

        CallCompile callCompile = new CallCompile(containerName,
            database, upgCfg, logger, utilities, checkForErrors, resumeFile, formattedDate, dbUpgUtils,
            isFirstExecution,
            getJob().getJobId(), queue);

        // The compile result becomes the status of the whole container run.
        retStat = callCompile.doCompilations();

        // Compile Done
      }
    } catch (AutoUpgException e) {
      // Any AutoUpgException turns the status into 1; messages are joined with " | " after any
      // text already stored.
      retStat = 1;
      if (exceptionString == null) {
        exceptionString = e.getMessage();
      } else {
        exceptionString = exceptionString + " | " + e.getMessage();
      }
    } finally {
      try {

          // The status returned by the monitor shutdown replaces retStat: it is the current
          // status, or 1 if the wait was interrupted.
          retStat = dbStopMonitorThread(containerName, dbNamDsp, database,
            catctlThreadMon, catctlThreadMonitor,
            manageStatus, logger, retStat);
      } catch (AutoUpgException e) {
        retStat = 1;

        if (exceptionString != null) {
          exceptionString = exceptionString + " | " + e.getMessage();
        } else {
          exceptionString = e.getMessage();
        }
      }  finally {
        // Message stored on exception, this gets a processing thread
        // interrupt and an exception resulted from the dbStopMonitorThread.
        // For logging just report the upgrade exception error again.
        if (exceptionString != null) {
          msgeng = lang.entxt("UPGRADE_EXCEPTION", exceptionString);
          msgloc = lang.txt("UPGRADE_EXCEPTION", exceptionString);
          logger.error(msgeng, msgloc);
          try {
            queue.put(msgloc);
          } catch (InterruptedException ee) {
            throw new AutoUpgException(msgloc + " " + ee.getMessage());
          }
        }
      }
    }

    // On success, create the spfile from the pfile for a non-CDB or the
    // root container, unless the deploy mode is UPGRADE.
    if (retStat == 0 &&
        !AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE) &&
        (containerName == null ||
            containerName.toUpperCase().equals("CDB$ROOT"))) {
      try {
        dbCreateSpFile = new DbCreateSpFile(upgCfg, logger,
            executeSql, checkForErrors, queue);
        retStat = dbCreateSpFile.fromPfile();
      } catch (AutoUpgException e) {
        // A failed spfile creation makes the run return 1; this message is logged but not put on
        // the queue.
        retStat = 1;
        // Log message
        msgeng = lang.entxt("UPGRADE_EXCEPTION", e.getMessage());
        msgloc = lang.txt("UPGRADE_EXCEPTION", e.getMessage());
        logger.error(msgeng, msgloc);

      }
    }

    logger.info(STOPMSG);
    return retStat;

  }

  /**
   * Signals the monitor to stop, passes it the current status and waits up to MAX_JOIN_SLEEP for
   * its exit. Returns curStat, or 1 after an interrupt. The caller takes the value returned as
   * its status.
   */
  private Integer dbStopMonitorThread(final String containerName,
                                      final String dbNamDsp,
                                      final Database database,
                                      final CatctlThreadMon catctlThreadMon,
                                      final Thread catctlThreadMonitor,
                                      final ManageStatus manageStatus,
                                      final UpgLogger logger, final Integer curStat)
                                      throws AutoUpgException {
    // Starts from the caller's status, so an uninterrupted stop returns that value unchanged.
    Integer retStat = curStat;
    String msgeng;
    String msgloc;
    String msgerr;
    logger.info(STARTMSG);
    try {
      // all work done, stop the thread and wait for its exit
      catctlThreadMon.stopUpgrade();
      // The current status is passed to the monitor before the join, so it can finish with the
      // right result.
      catctlThreadMon.stopExecuting(retStat);
      // The join returns after MAX_JOIN_SLEEP even if the monitor is still alive; the code does
      // not check whether it exited.
      catctlThreadMonitor.join(MAX_JOIN_SLEEP);
    } catch (InterruptedException e) {
      msgeng = "";
      msgloc = "";
      msgerr = "";
      msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION",
              dbNamDsp);
      msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
      String errorMessage = Constants.ERROR1405 + "#" + msgloc;
      logger.error(msgeng, e, msgloc);
      // Update status
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage = errorMessage + msgerr;
      try {
        manageStatus.writeJsonStatus(dbName,
            getJob().getStageName(), 1, msgloc, NONEMSG, lang.txt("MANUAL"),
            NONEMSG, true, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng,ee, msgloc);
      }
      // After an interrupt the upgrade of this container is aborted through the database object;
      // its return value is then replaced by 1.
      retStat = database.dbAbortUpgrade(getJob().getJobId(),
          getJob().getStageName(), containerName, dbName);
      // Sets the interrupt flag again after the catch cleared it, so code further up the call
      // chain can see the interrupt.
      Thread.currentThread().interrupt();
      retStat = 1;
      return retStat;
    } finally {
      logger.info(STOPMSG);
    }
    return retStat;
  }
  private Integer cdbUpgrade(final ManageStatus manageStatus)
      throws AutoUpgException {
    Integer retStat = 0;
    Integer retStatus = 0;
    // Pool size starts at CPU_CORES, is raised to at least 4 and then halved. For example, 2 cores
    // give 4 and then 2 threads, and 16 cores give 8.
    int numofPdbstoRun = Constants.CPU_CORES;
    CompletionService<Integer> completionService = null;
    boolean isException = false;
    String msgeng = "";
    String msgloc = "";
    String msgerr = NONEMSG;
    String errorMessage = "";
    String containerName = "";
    List<Callable<Integer>> pdbUpgTasks = null;
    logger.info(STARTMSG);
    Database database = Database.useTarget(logger,
        upgCfg, getJob().getStageName());
    DbUpgCallList dbUpgCallList = new DbUpgCallList(database, upgCfg,
        logger, dbUpgOpen, getJob().getStageName(),
        this, queue);
    if (numofPdbstoRun < 4) {
      numofPdbstoRun = 4;
    }
    // If we are calling catctl and using catcon it takes half the cores
    numofPdbstoRun = numofPdbstoRun / 2;

    // First, run the root using all resources
    retStat = dbUpgrade("CDB$ROOT", manageStatus,
        UpgradeLevel.ZERO);
    if (retStat != 0) {
      return retStat;
    }

    // Set up a work queue to run the pdb upgrades, one task list per
    // upgrade level.
    ExecutorService executor = Executors.newFixedThreadPool(numofPdbstoRun);
    try {
      List<Future<Integer>> results = null;

      // Levels run in enum declaration order; ZERO is skipped because it is the level used for the
      // root above.
      for (UpgradeLevel level : UpgradeLevel.values()) {
        if (level != UpgradeLevel.ZERO) {
          try {
            pdbUpgTasks = dbUpgCallList.createPdbUpgradeList(level);
          } catch (AutoUpgException e) {
            retStat = 1;
            msgeng = lang.entxt("UPGRADE_EXCEPTION", e.getMessage());
            msgloc = lang.txt("UPGRADE_EXCEPTION", e.getMessage());
            logger.error(msgeng,msgloc);
            try {
              queue.put(msgloc);
            } catch (InterruptedException ee) {
              msgeng = msgeng + " " + ee.getMessage();
              msgloc = msgloc + " " + ee.getMessage();
              logger.error(msgeng, msgloc);
            }
          }
          // Stop on any earlier failure before running this level
          if (retStat != 0) {
            return retStat;
          }

          // A level with no PDBs submits nothing and moves on.
          if (pdbUpgTasks.size() != 0) {
            // A new completion service for each level means take() only returns futures of this
            // level's tasks.
            completionService = new ExecutorCompletionService<>(executor);
            int taken = 0;
            try {
              for (Callable<Integer> pdbUpgTask : pdbUpgTasks) {
                completionService.submit(pdbUpgTask);
              }

              // Results are taken in completion order and every task of the level is awaited. Any
              // nonzero result becomes retStat; for example, results 0, 1, 0 give 1.
              for (int i = 0; i < pdbUpgTasks.size(); i++) {
                Future<Integer> result = completionService.take();
                // Counts futures already taken, so the ExecutionException handler knows how many
                // tasks are still running.
                taken++;
                retStatus = result.get();
                if (retStatus != 0) {
                  retStat = retStatus;    // Any one fails then error out
                }
              }
            } catch (ExecutionException e) {
              retStat = 1;
              retStatus = 1;
              msgeng = lang.entxt("UPGRADE_EXCEPTION", dbName);
              msgloc = lang.txt("UPGRADE_EXCEPTION", dbName);
              errorMessage = Constants.ERROR1404 + "#" + msgloc;
              logger.error(msgeng, e, msgloc);
              if (e.getMessage() != null && !e.getMessage().equals("")) {
                msgerr = e.getMessage();
              } else {
                msgerr = Arrays.toString(e.getStackTrace());
              }
              errorMessage = errorMessage + " | " + msgerr;
              isException = true;
              try {
                manageStatus.writeJsonStatus(dbName,
                      getJob().getStageName(), 1, msgloc,
                    lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"),
                      isException, msgerr);
              } catch (UpgException ee) {
                msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                    lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                    lang.txt("CONTINUE"));
                logger.warn(msgeng,ee, msgloc);
              }
              // Wait for the remaining tasks of this level before leaving.
              while (taken < pdbUpgTasks.size()) {
                completionService.take();
                taken++;
              }
            } // end execution exception
          }
        }
      }

      return retStat;
    } catch (InterruptedException e) {
      msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbName);
      msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbName);
      logger.error(msgeng, e, msgloc);
      errorMessage = Constants.ERROR1405 + "#" + msgloc;
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage = errorMessage + " | " + msgerr;
      isException = true;
      try {
        manageStatus.writeJsonStatus(dbName,
          getJob().getStageName(), 1, msgloc,
          lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"),
          isException, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng,ee, msgloc);
      }
      Thread.currentThread().interrupt();
      retStat = 1;
      retStatus = 1;
      return retStatus;
    } finally {
      // shutdown stops new submissions but does not wait for tasks already running.
      executor.shutdown(); //disable new tasks from being submitted
      if (retStat != 0) {
        msgloc = lang.txt("UPGRADE_FAILED", dbName);
        msgeng = lang.entxt("UPGRADE_FAILED", dbName);
        logger.error(msgeng,msgloc);
        // With no exception text, the generic ERROR1417 message is queued instead, for example
        // when a task only returned a nonzero status.
        if (!isException) {
          errorMessage = Constants.ERROR1417 +
              "#" + msgloc;
        }
        try {
          // The raw error message, not the localized wrapper, is what goes on the queue.
          queue.put(errorMessage);
        } catch (InterruptedException ee) {
          errorMessage = errorMessage + " | " + ee.getMessage();
        }
        msgeng = lang.entxt("UPGRADE_EXCEPTION", errorMessage);
        msgloc = lang.txt("UPGRADE_EXCEPTION", errorMessage);
        logger.error(msgeng, msgloc);
      } else {
        msgloc = lang.txt("UPGRADE_SUCCESS", dbName);
        msgeng = lang.entxt("UPGRADE_SUCCESS", dbName);
        logger.info(msgeng, msgloc);

      }
      msgeng = lang.entxt("UPGRADE_OPERATION", dbName);
      msgloc = lang.txt("UPGRADE_OPERATION", dbName);
      logger.info(ENDMSG + msgeng, ENDMSGL + msgloc);
      // The end-of-job detail is recorded on both success and failure.
      updateDetails(lang.txt("END_JOB", msgeng));
      logger.info(STOPMSG);
    }
  }

  /**
   * Caches configuration values for the container runs. dbName is lowercased here, while the
   * percentage table key uses the name as configured. For a target home "/u01/db" with "/" as
   * separator, targetAdmin becomes "/u01/db/rdbms/admin".
   */
  private void initGlobals() {
    targetHome = upgCfg.getTargetHome();
    sid = upgCfg.getSID();
    dbName = upgCfg.getDbName().toLowerCase();
    tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
    targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
  }

}
