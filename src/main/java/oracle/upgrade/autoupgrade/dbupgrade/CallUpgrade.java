/*
 * Builds the perl command line for catctl.pl from the upgrade configuration, the container name
 * and the resume state, then runs it on a CatctlThread through a single-thread executor and blocks
 * until it returns. If the wait fails or is interrupted, the method writes a JSON status, calls
 * dbAbortUpgrade and returns 1. In every case the finally block shuts down the executor and
 * reports success or failure through the logger, updateDetails and, on failure, the shared queue.
 * A return of 0 means success and any other value means failure.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Outer thread that calls catctl in a separate inner thread. If the wait for
 * the inner thread fails or is interrupted, the upgrade is marked as aborted.
 * CatctlThread -> AbortCatctlThread -> ExecuteProcess for abort
 *              |
 *               -> ExecuteProcess for catctl.pl
 */
public final class CallUpgrade extends BackBone {

  private final Language lang = Language.getInstance();
  /**
   * Sent as the -n value for every container except CDB$ROOT, which limits catctl to 2 processes
   * there.
   */
  private static final long MAX_PDB_THREADS = 2L;
  /**
   * Both test file names are relative, so their exists() checks resolve against the working
   * directory; when autoupgrade_test.dat exists, the command is built in test mode.
   */
  private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
  private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
  private final File testCatctlFile = new File(AUTOCATCTLTESTDAT);
  private final File testFile = new File(AUTOUPGRADETESTDAT);
  private final String containerName;
  private final Database database;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final CheckForErrors checkForErrors;
  private final ManageStatus manageStatus;
  private final File resumeFile;
  private final String formattedDate;
  private final DbUpgUtils dbUpgUtils;
  private final boolean isFirstExecution;
  /**
   * Kept for the dbAbortUpgrade calls on the failure paths.
   */
  private final int jobId;
  /**
   * Shared with CatctlThread; failures are put on it as "<error code>#<localized text>".
   */
  private final BlockingQueue<String> queue;

  /**
   * Constructor for CallUpgrade class.
   *
   * @param containerName   name of container to upgrade (null if no container)
   * @param database        instance of Database class
   * @param upgCfg          pojo with upgrade configuration
   * @param logger          logger instance
   * @param checkForErrors  instance of CheckForErrors
   * @param resumeFile      File indicating if upgrade was interrupted
   * @param formattedDate   formatted date
   * @param dbUpgUtils      instance of DbUpgUtils
   * @param isFirstExecution true is this is the first execution of upgrade
   * @param jobId           job id
   * @param queue           queue used for messages
   */
  public CallUpgrade(String containerName, Database database, UpgradeConfig upgCfg,
                     UpgLogger logger, CheckForErrors checkForErrors,
                     File resumeFile, String formattedDate, 
                     DbUpgUtils dbUpgUtils, boolean isFirstExecution, int jobId,
                     BlockingQueue<String> queue) {

    setJobId(jobId);
    this.containerName = containerName;
    this.database = database;
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.checkForErrors = checkForErrors;
    manageStatus = ManageStatus.getInstance();
    this.resumeFile = resumeFile;
    this.formattedDate = formattedDate;
    this.dbUpgUtils = dbUpgUtils;
    this.isFirstExecution = isFirstExecution;
    this.jobId = jobId;
    this.queue = queue;
  }

  /**
   * doUpgrade does the actual upgrade calling catctl.pl.
   * 
   * @return 0 if success
   */
  public Integer doUpgrade() {

    String msgeng = "";
    String msgloc = "";
    List<String> runCommand = new ArrayList<>();
    // Starts at 0, so a normal wait returns exactly what the catctl thread returned.
    Integer retStat = 0;
    int abortStat = 0;
    // Passed to CatctlThread, which appends the log id and an index to find the catctl log files.
    String logFileName = "catupgrd";
    String upgradeSql = "catupgrd.sql";
    String dbName = upgCfg.getDbName().toLowerCase();
    String targetHome = upgCfg.getTargetHome();
    String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms"
            + Constants.FILE_SEP + "admin";
    // For example, dbName "orcl" and container "PDB1" give "orcl-pdb1"; without a container it is
    // just "orcl".
    String dbNamDsp = (containerName != null)
            ? dbName + "-" + containerName.toLowerCase() : dbName;
    String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    String oracleperl = targetHome + Constants.FILE_SEP + "perl"
            + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
    String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
    String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    boolean isException = false;
    boolean interrupted = false;
    String msgerr = lang.txt("NONE");
    String errorMessage = "";

    msgeng = lang.entxt("UPGRADE_OPERATION", dbNamDsp);
    msgloc = lang.txt("UPGRADE_OPERATION", dbNamDsp);
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + msgeng, lang.txt("BEGIN") + msgloc);
    updateDetails(msgloc);

    // oracleperl catctl.pl -A -l
    runCommand.add(oracleperl);
    runCommand.add(catctlPL);
    runCommand.add("-A");
    runCommand.add("-l");
    runCommand.add(upgDir);
    runCommand.add("-i");
    runCommand.add(dbUpgUtils.getCatctlLogFile(containerName, dbName, true, formattedDate)); // logfile id
    runCommand.add("-d");

    // Must run before targetAdmin is added as the -d value, because test mode changes that value
    // to targetHome/work.
    if (testFile.exists()) {
      targetAdmin = targetHome + Constants.FILE_SEP + "work"; // Test directory
    }

    runCommand.add(targetAdmin);

    // The container name is wrapped in double quotes on Windows and in single quotes elsewhere.
    if (containerName != null) {
      runCommand.add("-c");
      if (Constants.IS_WINDOWS) {
        runCommand.add("\"" + containerName + "\"");
      } else {
        runCommand.add("'" + containerName + "'");
      }

      // The match is case-insensitive. Every other container gets -n 2 and -I, while CDB$ROOT gets
      // neither.
      if (!containerName.toUpperCase().equals("CDB$ROOT")) {
        runCommand.add("-n");
        runCommand.add(Long.toString(MAX_PDB_THREADS)); // max processes
        runCommand.add("-I");
      }
    }

    // Test mode also adds -u sys and -f with the absolute path of autoupgrade_catctl.dat.
    if (testFile.exists()) {
      runCommand.add("-u");
      runCommand.add("sys");
      runCommand.add("-f");
      runCommand.add(testCatctlFile.getAbsolutePath());
    }

    // -R is added when this is not the first execution, or when it is the first one, the deploy
    // mode is UPGRADE and resumeFile exists.
    if (!isFirstExecution) {
      // resume
      runCommand.add("-R");
    } else if (AutoUpgMain.settings.getDepMode()
                  .equals(DeployMode.UPGRADE) && resumeFile.exists()) {
      // resume from previous state
      runCommand.add("-R");
    } // any other case start from scratch

    // The script name is added last, after all options.
    runCommand.add("catupgrd.sql");

    ExecutorService service = Executors.newSingleThreadExecutor();
    Future<Integer> task = service.submit(new CatctlThread(upgCfg, runCommand,
            logFileName, formattedDate, logger,
            containerName, isFirstExecution, checkForErrors,
            catctlAbortFile, queue, dbUpgUtils));
    try {
      // Blocks until the catctl thread finishes, and its Integer becomes retStat.
      retStat = task.get();
    } catch (ExecutionException e) {
      retStat = 1;
      msgeng = lang.entxt("UPGRADE_EXCEPTION", dbNamDsp);
      msgloc = lang.txt("UPGRADE_EXCEPTION", dbNamDsp);
      errorMessage = Constants.ERROR1404 + "#" + msgloc;
      logger.error(msgeng, e, msgloc);
      // An empty or null message falls back to the stack trace text, so msgerr is never blank
      // here.
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage += " | " + msgerr;
      isException = true;
      // A failure to write the status is only logged as a warning; the abort below still runs.
      try {
        manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"),
                isException, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                  lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                  lang.txt("CONTINUE"));
        logger.warn(msgeng, ee, msgloc);
      }
      // Runs after the status write; the return below still passes through the finally block,
      // which reports the failure.
      abortStat = database.dbAbortUpgrade(jobId, getJob().getStageName(), containerName, dbName);
      updateDetails(msgloc);
      return retStat;
    } catch (InterruptedException e) {
      retStat = 1;
      msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
      msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp);
      errorMessage = Constants.ERROR1405 + "#" + msgloc;
      logger.error(msgeng, e, msgloc);
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage += " | " + msgerr;
      isException = true;
      try {
        manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 1,
                msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"),
                isException, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(),
                  lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(),
                  lang.txt("CONTINUE"));
        logger.warn(msgeng, ee, msgloc);
      }
      abortStat = database.dbAbortUpgrade(jobId, getJob().getStageName(), containerName, dbName);
      updateDetails(msgloc);
      interrupted = true; // the interrupt flag is restored at the end of the finally block
      return retStat;
    } finally {
      // Interrupts the worker if it is still running, for example when this thread's wait was
      // interrupted.
      service.shutdownNow(); // Shutdown thread for upgrade
      // A nonzero retStat comes either from a catch block or from the thread's own result.
      if (retStat != 0) {
        msgloc = lang.txt("UPGRADE_FAILED", dbNamDsp);
        msgeng = lang.entxt("UPGRADE_FAILED", dbNamDsp);
        updateDetails(msgloc);
        logger.error(msgeng, msgloc);
        // Only a plain nonzero result gets ERROR1400; the catch paths keep ERROR1404 or ERROR1405
        // with the cause appended.
        if (!isException) {
          errorMessage = Constants.ERROR1400 + "#" + msgloc;
        }
        try {
          // If put is interrupted, the interruption text is added only to the local errorMessage,
          // which is logged below and never queued.
          queue.put(errorMessage);
        } catch (InterruptedException ee) {
          errorMessage += " | " + ee.getMessage();
        }
        msgeng = lang.entxt("UPGRADE_EXCEPTION", errorMessage);
        msgloc = lang.txt("UPGRADE_EXCEPTION", errorMessage);
        logger.error(msgeng, msgloc);
      } else {
        msgloc = lang.txt("UPGRADE_SUCCESS", dbNamDsp);
        msgeng = lang.entxt("UPGRADE_SUCCESS", dbNamDsp);
        updateDetails(msgloc);
        logger.info(msgeng, msgloc);
      }

      // The END and STOP lines are logged for both success and failure.
      msgeng = lang.entxt("UPGRADE_OPERATION", dbNamDsp);
      msgloc = lang.txt("UPGRADE_OPERATION", dbNamDsp);
      logger.info(lang.entxt("END") + msgeng, lang.txt("END") + msgloc);
      updateDetails(lang.txt("END_JOB", msgloc));
      logger.info(lang.entxt("STOP"));
      if (interrupted) {
        Thread.currentThread().interrupt(); // restore the interrupt flag
      }
    }

    // Reached only when task.get returned normally.
    return retStat;
  }
}
