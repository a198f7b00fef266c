package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Inner thread that calls catctl, started by CallUpgrade.
 * CatctlThread -> AbortCatctlThread -> ExecuteProcess for abort
 *              |
 *               -> ExecuteProcess for catctl.pl
 */
public final class CatctlThread implements Callable<Integer> {

  /**
   * Callable run on CallUpgrade's executor. It starts the abort monitor, runs catctl.pl, stops the
   * monitor, then scans the catctl and autoupgrade logs for errors.
   */
  private final Language lang = Language.getInstance();
  /**
   * Upper bound on waiting for the abort monitor to end after catctl returns.
   */
  private static final long MAX_JOIN_SLEEP = 20000L; // 20 s
  private final ManageStatus manageStatus;
  private final UpgradeConfig upgCfg;
  private final List<String> runCommand;
  private final String logFileName;
  private final String formattedDate;
  private final UpgLogger logger;
  private final String containerName;
  private final boolean isFirstExecution;
  private final CheckForErrors checkForErrors;
  private final String catctlAbortFile;
  private final BlockingQueue<String> queue;
  private final DbUpgUtils dbUpgUtils;

  /**
   * Constructor for CatctlThread class.
   * 
   * @param upgCfg          pojo with upgrade configuration
   * @param runCommand      list of commands to run
   * @param logFileName     name of log file
   * @param formattedDate   formatted date
   * @param logger          logger instance
   * @param containerName   name of container to upgrade (null if no container)
   * @param isFirstExecution true is this is the first execution of upgrade
   * @param checkForErrors  instance of CheckForErrors
   * @param catctlAbortFile path of the catctl abort file
   * @param queue           queue used for messages
   * @param dbUpgUtils      instance of DbUpgUtils
   */
  CatctlThread(UpgradeConfig upgCfg, List<String> runCommand, String logFileName,
               String formattedDate, UpgLogger logger, String containerName,
               boolean isFirstExecution, CheckForErrors checkForErrors, String catctlAbortFile,
               BlockingQueue<String> queue, DbUpgUtils dbUpgUtils) {

    this.upgCfg = upgCfg;
    this.runCommand = runCommand;
    this.logFileName = logFileName;
    this.formattedDate = formattedDate;
    this.logger = logger;
    this.containerName = containerName;
    this.isFirstExecution = isFirstExecution;
    this.checkForErrors = checkForErrors;
    manageStatus = ManageStatus.getInstance();
    this.catctlAbortFile = catctlAbortFile;
    this.queue = queue;
    this.dbUpgUtils = dbUpgUtils;
  }

  @Override
  public Integer call() {
    Integer retStat = 0;
    retStat = catctl(upgCfg, runCommand, logFileName, formattedDate, logger,
                     containerName, isFirstExecution, checkForErrors,
                     catctlAbortFile, queue, dbUpgUtils);
    return retStat;
  }

  /**
   * Runs catctl.pl, together with the thread that monitors abort,
   * then checks the resulting log files for errors.
   * 
   * @param upgCfg          pojo with upgrade configuration
   * @param runCommand      list of commands to run
   * @param logFileName     name of log file
   * @param formattedDate   formatted date
   * @param logger          logger instance
   * @param containerName   name of container to upgrade (null if no container)
   * @param isFirstExecution true is this is the first execution of upgrade
   * @param checkForErrors  instance of CheckForErrors
   * @param catctlAbortFile path of the catctl abort file
   * @param queue           queue used for messages
   * @param dbUpgUtils      instance of DbUpgUtils
   * @return 0 if success
   */
  private Integer catctl(UpgradeConfig upgCfg, List<String> runCommand,
                         String logFileName, String formattedDate, UpgLogger logger,
                         String containerName, boolean isFirstExecution,
                         CheckForErrors checkForErrors, String catctlAbortFile,
                         BlockingQueue<String> queue, DbUpgUtils dbUpgUtils) {
    String upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    String dbName = upgCfg.getDbName();
    ExecuteProcess executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg), logger);
    // Container names are lowercased but dbName is used as given, so thread names can differ in
    // case from CallUpgrade's display name.
    String dbNam = (containerName != null) ? containerName.toLowerCase() : dbName;
    String dbNamDsp = (containerName != null) ? dbName + "-" + containerName.toLowerCase() : dbName;
    String fileName = "";
    File file = null;
    String autoUpgradeLog = "";
    String msgeng = "";
    String msgloc = "";
    String msgdsp = "";

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_THREAD"));
    // Renames the executor's worker thread, e.g. "catctl_pdb1", so log entries can be traced to
    // this upgrade.
    Thread.currentThread().setName("catctl_" + dbNam);

    try {
      // Announces this thread's id with the "catctl@" prefix. An interrupt here is only logged and
      // the upgrade still runs.
      queue.put("catctl@" + Thread.currentThread().getId());
    } catch (InterruptedException e) {
      msgeng = lang.entxt("EM_ERROR", e.getMessage());
      logger.error(msgeng);
    }

    autoUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade" + dbUpgUtils.getCatctlLogFile(containerName,
            dbName, false, formattedDate) + ".log";

    // The monitor is started before catctl so that abort requests arriving during the whole run
    // are seen.
    AbortCatctlThread abortCatctlThread = new AbortCatctlThread(executeProcess, catctlAbortFile,
            " abort_monitor_" + dbNam, logger);

    abortCatctlThread.start();
    ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, autoUpgradeLog);
    // Any nonzero exit code is collapsed to 1.
    int retStat = (pResult.errorCode == 0) ? 0 : 1;
    // The monitor is stopped before joining; the join waits at most MAX_JOIN_SLEEP, so a slow
    // monitor cannot hold up the log checks indefinitely.
    abortCatctlThread.stopExecuting();
    abortCatctlThread.join(MAX_JOIN_SLEEP);

    // Scans numbered logs 0 to 7, e.g. catupgrd<id>0.log, catupgrd<id>1.log, and stops at the
    // first missing number. Only a missing log 0 is warned about.
    for (int i = 0; i < 8; i++) {
      fileName = upgDir + Constants.FILE_SEP + logFileName
              + dbUpgUtils.getCatctlLogFile(containerName, dbName, false, formattedDate);
      fileName += Integer.toString(i) + ".log";
      file = new File(fileName);
      if (file.exists()) {
        logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", fileName));
        // A result of 1 means errors were found, and each such file is reported on the queue.
        int retErrStat = checkForErrors.checkFile(containerName, fileName);
        if (retErrStat == 1) {
          msgeng = lang.entxt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
          msgloc = lang.txt("UPGRADE_ERROR_FILE", fileName, dbNamDsp);
          logger.error(msgeng, msgloc);
          msgdsp = Constants.ERROR1418 + "#" + msgloc;
          try {
            queue.put(msgdsp);
          } catch (InterruptedException ee) {
            msgdsp += ee.getMessage();
            msgeng += ee.getMessage();
            logger.error(msgeng, msgdsp);
          }
        }
        logger.info(lang.entxt("END") + lang.entxt("CHECKING_FILE", fileName));
        // The first failure is kept: later files are still checked and reported but cannot reset a
        // nonzero result to 0.
        if (retStat == 0) {
          retStat = retErrStat;
        }
      } else {
        if (i == 0) {
          logger.warn(lang.entxt("FILE_DOES_NOT_EXIST", fileName));
        }
        break;
      }
    }

    file = new File(autoUpgradeLog);
    // The autoupgrade log is checked only when everything so far succeeded, and its result then
    // becomes the return value.
    if (retStat == 0 && file.exists()) {
      logger.info(lang.entxt("BEGIN") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
      retStat = checkForErrors.checkFile(containerName, autoUpgradeLog);
      if (retStat == 1) {
        msgeng = lang.entxt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
        msgloc = lang.txt("UPGRADE_ERROR_FILE", autoUpgradeLog, dbNamDsp);
        logger.error(msgeng, msgloc);
        msgdsp = Constants.ERROR1418 + "#" + msgloc;
        try {
          queue.put(msgdsp);
        } catch (InterruptedException ee) {
          msgdsp += ee.getMessage();
          msgeng += ee.getMessage();
          logger.error(msgeng, msgdsp);
        }
      }
      logger.info(lang.entxt("END") + lang.entxt("CHECKING_FILE", autoUpgradeLog));
    }

    logger.info(lang.entxt("END") + lang.entxt("UPGRADE_THREAD"));
    logger.info(lang.entxt("STOP"));
    return retStat;
  }
}
