package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Upgrade a database.
 * <p>
 * Use catctl to perform the database upgrade.
 * <p>
 *
 * @see AutoUpgException
 * @see BackBone
 */
public final class DbUpgrade extends BackBone {

  // -----------------------------------------------------------------------
  // Class variable(s).
  // -----------------------------------------------------------------------
  private final Language lang = Language.getInstance();
  private final String dbName;
  private final String sid;
  private final String logDir;
  private final String upgradeNode;
  private Integer retStat = 1;
  private String sourceAdmin = "";
  private String targetAdmin = "";
  private String sourceHome = "";
  private String targetHome = "";
  private String tempDir = "";
  private String upgDir = "";
  private String jobDir = "";
  private String statusDir = "";
  private String dispUpgradeLog = "";
  private String dispCatctlLog = "";
  private String dispUserLog = "";
  private String catctlAbortFile = "";
  private String catctlSumRpt = "";
  private String catctlPrevSumRpt = "";
  private String beforeUpgradePfile = "";
  private String duringUpgradePfile = "";
  private String afterUpgradePfile = "";
  // message tags
  public final String STARTMSG = lang.entxt("START");
  /**
   * The message tags and formattedDate are set by field initializers, which run in declaration
   * order before the constructor body, so lang must stay declared above them.
   */
  public final String STOPMSG = lang.entxt("STOP");
  public final String BEGINMSG = lang.entxt("BEGIN");
  public final String ENDMSG = lang.entxt("END");
  private ExecuteProcess executeProcess = null;
  private Database database = null;
  private Date todaysDate = new Date();
  private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
  /**
   * One 14-digit year-to-second stamp is fixed per instance, so every log and display name built
   * from it in this run shares the same stamp.
   */
  private final String formattedDate = formatter.format(todaysDate);
  private UpgradeHook upgradeHook = null;
  private boolean isCdb = false;
  private String catctlpm = "";
  private boolean abortUpgrade = false;
  private DbUpgThreads dbUpgThreads = null;
  private final DbUpgUtils dbUpgUtils;
  private final Utilities utilities;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final boolean isFirstExecution;
  private final ManageStatus manageStatus;
  private final BlockingQueue<String> queue;

  /**
   * Constructor
   *
   * @param upgCfg
   *            Config
   * @param logger
   *            Logger
   * @param jobId
   *            Job identifer
   * @param queue
   *            queue Blocking queue
   */
  public DbUpgrade(final UpgradeConfig upgCfg, final UpgLogger logger,
      final int jobId, final BlockingQueue<String> queue) {
    setJobId(jobId);
    this.logger = logger;
    // The lower-cased name is used for file names and status. The progress lookup and the Ctrl-C
    // messages use upgCfg.getDbName() as given.
    this.dbName = upgCfg.getDbName().toLowerCase();
    this.sourceHome = upgCfg.getSourceHome();
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.logDir = upgCfg.getLogDir();
    this.upgradeNode = upgCfg.getUpgradeNode();
    this.upgCfg = upgCfg;

    // This is true only when the job's stage value is below DBUPGRADE, meaning this upgrade stage
    // has not been reached before. The flag is passed through to DbUpgThreads.
    this.isFirstExecution = getJob().getStage().getVal() < Stage.DBUPGRADE
        .getVal();
    this.isCdb = upgCfg.isCdb();
    this.manageStatus = ManageStatus.getInstance();
    this.queue = queue;
    this.dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);
    this.utilities = new Utilities(this.logger);
    // This must stay last, because initGlobals reads the homes, sid, upgCfg, logger, utilities and
    // the job set above. It also creates database, which upgradeStartUp hands to the hook.
    this.initGlobals();

  }

  /**
   * Class to catch exit signals and then cleanup.
   * <p>
   * When a stop signal is received the running upgrade is aborted and a
   * failed status is written.
   * <p>
   *
   * @see Thread
   */
  final static class UpgradeHook extends Thread {

    // -----------------------------------------------------------------------
    // Class variable(s).
    // -----------------------------------------------------------------------
    private final int jobId;
    private final String moduleName;
    private volatile boolean isUpgradeHookRun = false;
    /**
     * This starts as true so that the wait loop in upgradeStartUp ends at once when the shutdown
     * hook never runs. Only run() sets it to false.
     */
    private volatile boolean isUpgradeHookDone = true;
    private final DbUpgrade dbUpgrade;
    private final String msgloc;
    private final String msgeng;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private final String statusDir;
    private final String formattedDate;
    private final String dbName;
    private final Database database;
    private final String dispUserLog;
    private final String dispUpgradeLog;
    private final String dispCatctlLog;

    /**
     * Constructor for the exit signal hook.
     *
     * @param dbUpgrade
     *            Upgrade
     * @param msgloc
     *            Message
     * @param msgeng
     *            Message
     * @param logger
     *            Logger
     * @param jobId
     *            Job ID
     * @param moduleName
     *            Module name {@link oracle.upgrade.commons.pojos.tracing}
     * @param manageStatus
     *            Manage status {@link ManageStatus}
     * @param statusDir
     *            Status directory
     * @param formattedDate
     *            Formatted date
     * @param dbName
     *            Source name
     * @param database
     *            Database
     * @param dispUserLog
     *            User log
     * @param dispUpgradeLog
     *            Upgrade log
     * @param dispCatctlLog
     *            Catctl log
     */
    public UpgradeHook(final DbUpgrade dbUpgrade,
        final String msgloc, final String msgeng, final UpgLogger logger,
        final ManageStatus manageStatus, final String statusDir,
        final String formattedDate, final String dbName,
        final Database database, final int jobId, final String moduleName,
        final String dispUserLog, final String dispUpgradeLog,
        final String dispCatctlLog) {
      this.dbUpgrade = dbUpgrade;
      this.msgloc = msgloc;
      this.msgeng = msgeng;
      this.logger = logger;
      this.manageStatus = manageStatus;
      this.statusDir = statusDir;
      this.formattedDate = formattedDate;
      this.dbName = dbName;
      this.database = database;
      this.jobId = jobId;
      this.moduleName = moduleName;
      this.dispUserLog = dispUserLog;
      this.dispUpgradeLog = dispUpgradeLog;
      this.dispCatctlLog = dispCatctlLog;
    }

    /**
     * The db upgrade operation has started and the process is being stopped.
     * <p>
     * Abort the upgrade if the database is open in upgrade mode and write a
     * failed status.
     * <p>
     */
    @Override
    public void run() {
      // -----------------------------------------------------------------------
      // Variable declaration and initialisation.
      // -----------------------------------------------------------------------
      final Language lang = Language.getInstance();

      // -----------------------------------------------------------------------
      // Start processing.
      // -----------------------------------------------------------------------
      // Both flags are set before any work so the main thread sees the hook as running and waits
      // until run() clears it in its finally block.
      isUpgradeHookDone = false;
      isUpgradeHookRun = true;
      logger.error(msgeng, msgloc);
      int retStat = 1;
      // abort upgrade if we are running
      if (database.isDBOpenedUpgrade(false)) {
        retStat = database.dbAbortUpgrade(jobId, moduleName, null, dbName);
        // The abort result is discarded, so the status written by the hook is always the failure
        // code 1.
        retStat = 1;
      }
      // write status file
      try {
        manageStatus.writeJsonStatus(dbName, Stage.DBUPGRADE.name(), retStat,
            null, lang.txt("DBUPG_REASON", lang.txt("FAILED"),
                "[" + dispUserLog + "] [" + dispUpgradeLog + "] [" + dispCatctlLog + "] "),
            lang.txt("MANUAL"),
            lang.txt("RETURN_ERROR"), true, msgloc);
      } catch (UpgException e) {
        final String msgeng1 = lang.entxt("ERROR_WRITING_FILE", e.getMessage(),
            lang.entxt("CONTINUE"));
        final String msgloc1 = lang.txt("ERROR_WRITING_FILE", e.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng1, e, msgloc1);
      } finally {
        // This is in finally so a failed status write still releases the main thread's wait loop.
        isUpgradeHookDone = true;
      }
    }

    /**
     * Return the boolean indicating that the upgrade Hook thread was activated.
     * <p>
     *
     * @return Hook thread was activated
     */
    public boolean getIsUpgradeHookRun() {
      return this.isUpgradeHookRun;
    }

    /**
     * Return the boolean indicating that the upgrade Hook thread has
     * finished its work.
     * <p>
     *
     * @return upgrade Hook thread was completed
     */
    public boolean getIsUpgradeHookDone() {
      return this.isUpgradeHookDone;
    }
  }

  /**
   * Abort a running database upgrade.
   * <p>
   * Creates the catctl abort file, aborts the upgrade and waits up to 90
   * seconds for the abort file to be removed.
   * <p>
   *
   * @param containerName
   *            the name of the container to abort
   * @return Job status code
   */
  public int abortDbUpgrade(final String containerName) {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    int retstat = 0;
    File file = null;
    long currentWait = 0;

    // -----------------------------------------------------------------------
    // Start processing.
    // -----------------------------------------------------------------------
    logger.info(STARTMSG);
    try {
      // Raise the flag and create an abort file
      abortUpgrade = true;
      // The abort file is created even if it cannot be created; a failure is only logged, and
      // dbAbortUpgrade still runs.
      file = new File(catctlAbortFile);
      if (!file.exists()) {
        file.createNewFile();
      }
    } catch (IOException e) {
      logger.info(
          lang.entxt("CREATE_FILE_FAILED", catctlAbortFile,
              e.getMessage()),
          lang.txt("CREATE_FILE_FAILED", catctlAbortFile, e.getMessage()));
    }

    // Abort the upgrade
    retstat = this.database.dbAbortUpgrade(getJob().getJobId(),
        getJob().getStageName(), containerName, dbName);
    // Wait for catctl to finish.
    try {
      if (file != null) {
        // The loop polls every 5 s for at most 90000 ms, which is 18 polls. It ends early once the
        // file is gone. A file still present after the limit is not reported, and an interrupt
        // ends the wait silently.
        while (file.exists() && currentWait < 90000) {
          Thread.sleep(5000);
          currentWait += 5000;
        }
      } else {
        Thread.sleep(90000);
      }
    } catch (InterruptedException e) {
    }
    // Finish up
    logger.info(STOPMSG);
    return (retstat);
  }

  /**
   * Main upgrade method startup.
   * <p>
   * Runs the upgrade, appends the catctl summary report and writes the
   * job status.
   * <p>
   *
   * @return Status code of this method, 0 on success, 1 on failure
   * @throws AutoUpgException
   *             if an exception occurs
   */
  public int upgradeStartUp() throws AutoUpgException {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    int retStat = 0;
    boolean executionError = false;
    final String noneMsg = lang.txt("NONE");
    String errorMessage = noneMsg;
    String action = "";
    String infoloc = "";
    String infoeng = "";
    String reason = "";
    String msgeng = "";
    String msgloc = "";
    final long startTime = System.currentTimeMillis();
    // -----------------------------------------------------------------------
    // Start processing.
    // -----------------------------------------------------------------------
    logger.info(STARTMSG);

    updateDetails(lang.txt("START_JOB", lang.txt("UPGRADE_OPERATION", dbName)));

    // Attach shutdown hook for control C
    this.upgradeHook = new UpgradeHook(this,
        lang.txt("UPGRADE_CTRL_C", upgCfg.getDbName()),
        lang.entxt("UPGRADE_CTRL_C", upgCfg.getDbName()), logger,
        manageStatus, statusDir, formattedDate, dbName, database,
        getJob().getJobId(), getJob().getStageName(), dispUserLog,
        dispUpgradeLog, dispCatctlLog);
    // The hook is registered before the catctl check so that a stop at any later point writes a
    // failed status. It is removed in the finally block below.
    Runtime.getRuntime().addShutdownHook(this.upgradeHook);

    try {
      // Check catctl version
      retStat = this.checkCatctlVersion(true);
      if (retStat == 0) {
        retStat = upgradeDriver();
      }
    } catch (AutoUpgException e) {
      retStat = 1;

      msgeng = lang.entxt("UPGRADE_EXCEPTION", dbName);
      msgloc = lang.txt("UPGRADE_EXCEPTION", dbName);

      logger.error(msgeng, e, msgloc);
      updateDetails(msgloc);
      executionError = true;
      // The upgrade hook has run, so the java application was stopped.
      if (this.upgradeHook.getIsUpgradeHookRun()) {
        errorMessage = Constants.ERROR1415 + "#"
            + lang.txt("UPGRADE_CTRL_C", upgCfg.getDbName());
        if (!abortUpgrade) {
          throw new AutoUpgException(errorMessage);
        }
      } else {
        errorMessage = e.getMessage();
        // Rethrow unless the upgrade was aborted.
        if (!abortUpgrade) {
          throw e;
        }
      }
    } finally {
      // Append the catctl summary report if catctl was started.
      if (dbUpgThreads != null) {
        // dbUpgThreads is set only after the database was opened, so there is no summary to append
        // when the upgrade failed before that point.
        this.finishCatctlWork(startTime);
      }
      // Wait (if needed) until the upgrade hook is finished before writing
      // the status.
      while (!this.upgradeHook.getIsUpgradeHookDone()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          break;
        }
      }
      Runtime.getRuntime().removeShutdownHook(this.upgradeHook);
      try {
        // Clean up thread
        queue.put("FALSE");
      } catch (InterruptedException e) {
      }

      // This runs in finally, so the status is written even when the exception is rethrown. On
      // that path retStat was already set to 1.
      if (retStat == 0) {
        reason = lang.txt("DBUPG_REASON", lang.txt("SUCCEEDED"),
            "[" + dispUserLog + "] [" + dispUpgradeLog + "] [" + dispCatctlLog + "]");
        action = noneMsg;
        infoloc = lang.txt("RETURN_SUCCESS");
        infoeng = lang.entxt("RETURN_SUCCESS");
      } else {
        reason = lang.txt("DBUPG_REASON", lang.txt("FAILED"),
            "[" + dispUserLog + "] [" + dispUpgradeLog + "] [" + dispCatctlLog + "]");
        action = lang.txt("MANUAL");
        infoloc = lang.txt("RETURN_ERROR");
        infoeng = lang.entxt("RETURN_ERROR");
      }
      updateDetails(dbName + "-" + infoloc);

      // add status file
      try {
        manageStatus.writeJsonStatus(dbName, Stage.DBUPGRADE.name(), retStat,
            null,
            reason, action, infoloc, executionError, errorMessage);
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
      // Finish up
      logger.info(STOPMSG);
    }
    return (retStat);
  }

  /**
   * Check to see if the catctl.pm perl module is available.
   * <p>
   * @param isLogged is the event logged
   * @return 0 if catctl.pm exists, 1 if it is missing and not logged
   *
   * @throws AutoUpgException
   *             if an exception occurs
   */
  private int checkCatctlVersion(final boolean isLogged)
      throws AutoUpgException {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    int retStat = 0;
    File file = null;
    String msgeng = "";
    String msgloc = "";
    String msgdis = "";

    // -----------------------------------------------------------------------
    // Start processing
    // -----------------------------------------------------------------------
    // Check for catctl.pm
    file = new File(catctlpm);
    // Only the file's existence is checked. With isLogged the method throws ERROR1411; without it,
    // it returns 1 and logs nothing.
    if (!file.exists()) {
      if (isLogged) {
        msgeng = lang.entxt("INVALID_CATCTL",
            targetAdmin + Constants.FILE_SEP);
        msgloc = lang.txt("INVALID_CATCTL",
            targetAdmin + Constants.FILE_SEP);
        logger.error(msgeng, msgloc);
        msgdis = Constants.ERROR1411 + "#" + msgloc;
        throw new AutoUpgException(msgdis);
      } else {
        retStat = 1;
      }
    }
    return (retStat);
  }

  /**
   * Make the catctl summary report.
   * <p>
   * Writes a temporary perl script calling catctlInsertSummaryRpt, runs it
   * and prepends the previous summary report, if any.
   * <p>
   * @param startTime start time of the upgrade
   *
   */
  private void finishCatctlWork(final long startTime) {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    final long endTime = System.currentTimeMillis();
    // Whole seconds, truncated; for example, 125999 ms gives 125.
    final long durationInSec = (endTime - startTime) / 1000;
    FileWriter fw = null;
    BufferedWriter bw = null;
    String msgeng = "";
    String callIt = "";
    // For a CDB the root container name is passed to build the name of the first catctl log, which
    // ends in "0.log".
    String logFile = upgDir
        + Constants.FILE_SEP
        + "catupgrd"
        + dbUpgUtils.getCatctlLogFile(isCdb ? "CDB$ROOT" : null, dbName,
            false, formattedDate) + "0.log";
    final String baseName = upgDir + Constants.FILE_SEP + "upg_summary";
    String reportName = catctlSumRpt;
    final String upgSumLog = baseName + "_report.log";
    final String upgSumPerl = baseName + "_report.pl";
    String oracleperl = this.targetHome + Constants.FILE_SEP + "perl"
        + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
    final String ROUTINE = "catctlInsertSummaryRpt";

    // The following are for the generated Perl call
    final String LINETAG = "------------------------------------------------------";
    final String TOTALUPGTIME = "Total Upgrade Time: ";
    final String DISPLAYTAG = "Grand Total Upgrade Time:    [";
    final String COMMA = ",";
    final String SPACES4 = "    ";

    final long cdbValue = isCdb ? 1 : 0;

    // List object where we will build up the command line to be executed.
    List<String> runCommand;

    // -----------------------------------------------------------------------
    // Start processing
    // The call goes into a temporary perl file whose output is written
    // into a log file. The double quotes are needed so perl sees the
    // strings correctly.
    // -----------------------------------------------------------------------
    this.logger.info(STARTMSG);
    if (Constants.IS_WINDOWS) {
      String SINGLE_FILE_SEP  = Constants.FILE_SEP + Constants.FILE_SEP;
      String DOUBLE_FILE_SEP = SINGLE_FILE_SEP + SINGLE_FILE_SEP;
      logFile = logFile.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
      reportName = reportName.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
    }
    // Check catctl version
    try {
      // A missing catctl.pm ends the method here, skipping the script run, the prepend and the
      // STOPMSG log line.
      final int retStat = this.checkCatctlVersion(false);
      if (retStat == 1) {
        return;
      }
      // Build perl file
      fw = new FileWriter(upgSumPerl);
      bw = new BufferedWriter(fw);
      bw.write("use strict;" + Constants.NEW_LINE);
      bw.write("use warnings;" + Constants.NEW_LINE);
      bw.write("use English;" + Constants.NEW_LINE);
      // Import the catctl module
      bw.write("use catctl qw(catctlInsertSummaryRpt);" + Constants.NEW_LINE);
      bw.write(Constants.NEW_LINE);
      // The arguments must stay in the order the Perl routine expects: log file, report file, line
      // tag, CDB flag (1 or 0), total label, seconds and display tag. A generated call looks like
      // catctlInsertSummaryRpt("…log", "…upg_summary.log", "----…", 1, "Total Upgrade Time: ",
      // 125, "Grand Total Upgrade Time:    [").
      callIt = ROUTINE + "(" + Constants.NEW_LINE + SPACES4 + "\"" + logFile
          + "\"" + COMMA + Constants.NEW_LINE + SPACES4 + "\"" + reportName
          + "\"" + COMMA + Constants.NEW_LINE + SPACES4 + "\"" + LINETAG
          + "\"" + COMMA + Constants.NEW_LINE + SPACES4 + cdbValue + COMMA
          + Constants.NEW_LINE + SPACES4 + "\"" + TOTALUPGTIME + "\"" + COMMA
          + Constants.NEW_LINE + SPACES4 + durationInSec + COMMA
          + Constants.NEW_LINE + SPACES4 + "\"" + DISPLAYTAG + "\""
          + Constants.NEW_LINE + SPACES4
          + ");" + Constants.NEW_LINE;
      bw.write(callIt);
    } catch (IOException e) {
      msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
      this.logger.info(msgeng);
    } catch (AutoUpgException e) {
      msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
      this.logger.info(msgeng);
    } finally {
      try {
        if (bw != null) {
          bw.close();
        }
      } catch (IOException e) {
        // Chomp down anything left over
      }
      try {
        if (fw != null) {
          fw.close();
        }
      } catch (IOException e) {
        // Chomp down anything left over
      }
    }
    // Run the generated perl script.
    runCommand = new ArrayList<String>();
    // Passing -I with targetAdmin lets Perl load catctl.pm from the target home's rdbms/admin
    // directory. The script's output goes to upgSumLog.
    runCommand.add(oracleperl);
    runCommand.add("-I");
    runCommand.add(targetAdmin);
    runCommand.add(upgSumPerl);
    executeProcess.doCmds(runCommand, null, upgSumLog);
    // prepend the previous report
    File file = new File(catctlPrevSumRpt);
    if (file.exists()) {
      file = new File(catctlSumRpt);
      if (file.exists()) {
        try {
          final List<String> catctlSumRptAry = utilities
              .autoReadFileToAry(catctlSumRpt);
          final List<String> catctlPrevSumRptAry = utilities
              .autoReadFileToAry(catctlPrevSumRpt);
          catctlPrevSumRptAry.addAll(catctlSumRptAry);
          file.delete();
          utilities.autoWriteAryToFile(catctlPrevSumRptAry, catctlSumRpt);
        } catch (UpgException e) {
          msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
          this.logger.info(msgeng);
        }
      }
    }
    logger.info(STOPMSG);
  }

  /**
   * Single instance upgrade code.
   * <p>
   * @throws AutoUpgException
   *             if an exception occurs
   * @return Status code of this method, 0 on success, 1 on failure
   */
  private int upgradeDriver() throws AutoUpgException {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    int retStat = 0;
    String msgloc = "";
    String msgeng = "";
    String msgdis = "";

    // -----------------------------------------------------------------------
    // Start processing
    // -----------------------------------------------------------------------
    logger.info(STARTMSG);

    updateDetails(lang.txt("DBOPEN_UPGRADE", dbName));

    // open the database in upgrade mode if it is not open yet
    if (!database.isDBOpened(false)) {
      retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);
      if (retStat != 0) {
        msgeng = lang.entxt("DBOPEN_UPGRADE_MODE_FAILED", dbName);
        msgloc = lang.txt("DBOPEN_UPGRADE_MODE_FAILED", dbName);
        logger.error(msgeng, msgloc);
        msgdis = Constants.ERROR1401 + "#" + msgloc;
        throw new AutoUpgException(msgdis);
      }
    } else {
      msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
      logger.info(msgeng);
    }
    // The restarts after the upgrade use the pfile catctl's upgrade runs with, kept in the
    // dbupgrade folder: a copy of the DURING pfile, or in UPGRADE mode, where the DURING pfile is
    // that file, the parameters of the database the user started (an existing file is kept). A
    // failure is only logged; the restart with that pfile then fails.
    final String catctlPfile = upgDir + Constants.FILE_SEP
        + PFileScope.DURING_UPGRADE.getFileNamePrefix() + Constants.CATCTL_ORA;
    if (!catctlPfile.equals(duringUpgradePfile)) {
      try {
        utilities.autoCopyFile(duringUpgradePfile, catctlPfile);
      } catch (UpgException e) {
        // autoCopyFile has logged it
      }
    } else {
      new PFileReplicator(upgCfg, logger, catctlPfile, ExecutionEnv.SelectDB.TARGET).createPFile();
    }

    // update that upgrade has started
    manageStatus.getManageProgress().getProgress().getJob(upgCfg.getDbName())
        .setCurrentStage(Stage.DBUPGRADE.name());
    // -----------------------------------------------------------------------
    // Spawn catctl
    // -----------------------------------------------------------------------
    this.dbUpgThreads = new DbUpgThreads(upgCfg, logger, getJob().getJobId(), executeProcess,
        formattedDate, todaysDate, manageStatus, isFirstExecution, queue);

    try {
      retStat = this.dbUpgThreads.upgradeDriver();
      if (retStat != 0) {
        msgloc = lang.txt("UPGRADE_FAILED", dbName);
        msgdis = Constants.ERROR1400 + "#" + msgloc;
      }
    } catch (AutoUpgException e) {
        retStat = 1;
        msgloc = lang.txt("UPGRADE_FAILED", dbName);
        msgdis = Constants.ERROR1400 + "#" + msgloc + " " + e.getMessage();
    } finally {
      // This runs in finally: a failure throws unless an abort was requested, in which case the
      // nonzero code is returned instead.
      if (retStat != 0) {
        msgeng = lang.entxt("UPGRADE_FAILED", dbName);
        logger.error(msgeng, msgloc);
        if (!abortUpgrade) {
          throw new AutoUpgException(msgdis);
        }
      } else {
        msgeng = lang.entxt("UPGRADE_SUCCESS", dbName);
        msgloc = lang.txt("UPGRADE_SUCCESS", dbName);
        logger.info(msgeng, msgloc);
      }

      logger.info(STOPMSG);
    }
    return (retStat);
  }

  /**
   * Initialize global variables.
   * <p>
   */
  private void initGlobals() {
    // -----------------------------------------------------------------------
    // Variable declaration and initialisation.
    // -----------------------------------------------------------------------
    String msg = "";
    File file = null;

    // -----------------------------------------------------------------------
    // Start processing.
    // -----------------------------------------------------------------------
    logger.info(STARTMSG);
    logger.info(BEGINMSG + lang.entxt("CONFIG"));

    // Initialize pathnames
    this.tempDir = upgCfg.path(Directories.TEMP_DIR.name());
    this.upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    this.statusDir = upgCfg.path(Directories.STATUS_DIR.name());
    this.jobDir = upgCfg.path(Directories.JOB_DIRECTORY.name());

    this.dispUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade"
        + formattedDate + dbName + ".log";
    // The asterisk makes this a display pattern covering all catctl logs of this run, not a single
    // file.
    this.dispCatctlLog = upgDir + Constants.FILE_SEP + "catupgrd"
        + formattedDate + "*.log";
    this.dispUserLog = jobDir + Constants.FILE_SEP + "autoupgrade_"
        + getJob().getLogExtension() + "_user.log";
    this.catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.sourceAdmin = sourceHome + Constants.FILE_SEP + "rdbms"
        + Constants.FILE_SEP + "admin";
    this.targetAdmin = targetHome + Constants.FILE_SEP + "rdbms"
        + Constants.FILE_SEP + "admin";
    this.beforeUpgradePfile = tempDir + Constants.FILE_SEP
        + PFileScope.BEFORE_UPGRADE.getFileNamePrefix() + sid + ".ora";
    this.duringUpgradePfile = tempDir + Constants.FILE_SEP
        + PFileScope.DURING_UPGRADE.getFileNamePrefix() + sid + ".ora";
    this.afterUpgradePfile = tempDir + Constants.FILE_SEP
        + PFileScope.AFTER_UPGRADE.getFileNamePrefix() + sid + ".ora";
    this.catctlpm = targetAdmin + Constants.FILE_SEP + "catctl.pm";

    // Set up alternative routes
    if (AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)) {
      this.duringUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name())
          + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix()
          + "catctl.ora";
      this.afterUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name())
          + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix()
          + "catctl.ora";
    }

    // If abort file exists, clear it.
    file = new File(catctlAbortFile);
    // A leftover abort file is cleared so that only an abort requested during this run leaves one.
    // abortDbUpgrade waits for this file to disappear.
    if (file.exists()) {
      file.delete();
    }

    // Keep a copy of an existing summary report
    this.catctlSumRpt = upgDir + Constants.FILE_SEP + "upg_summary.log";
    this.catctlPrevSumRpt = upgDir + Constants.FILE_SEP
        + "upg_summary_prev.log";
    // The summary from an earlier run is saved before catctl overwrites it; finishCatctlWork
    // prepends it later. A failed copy is ignored.
    file = new File(catctlSumRpt);
    if (file.exists()) {
      try {
        utilities.autoCopyFile(catctlSumRpt, catctlPrevSumRpt);
      } catch (UpgException e) {
      }
    }
    executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(upgCfg),
        logger);
    database = Database.useTarget(logger, upgCfg, getJob().getStageName());

    // Do up the display block
    String pdbs = "";
    if (upgCfg.isCdb()) {
      pdbs = lang.entxt("PDBS");
      int i = 0;
      for (final String pdb : upgCfg.getPdbNamesList()) {
        // The PDB names are joined with commas and no trailing comma, for example "PDB1,PDB2".
        if (i++ > 0) {
          pdbs += ",";
        }
        pdbs += pdb;
      }
      pdbs += Constants.NEW_LINE;
    }

    msg = Constants.NEW_LINE + lang.entxt("DBNAME") + dbName
        + Constants.NEW_LINE + lang.entxt("SID") + sid + Constants.NEW_LINE
        + pdbs + lang.entxt("SRCHOME") + sourceHome + Constants.NEW_LINE
        + lang.entxt("TGTHOME") + targetHome + Constants.NEW_LINE
        + lang.entxt("LOGDIR") + logDir + Constants.NEW_LINE
        + lang.entxt("NODE") + upgradeNode + Constants.NEW_LINE
        + lang.entxt("LOGFILE") + dispUpgradeLog + Constants.NEW_LINE;
    logger.info(msg);

    // Finish up
    logger.info(ENDMSG + lang.entxt("CONFIG"));
    logger.info(STOPMSG);
  }
}
