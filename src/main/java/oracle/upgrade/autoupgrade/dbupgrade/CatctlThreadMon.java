package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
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
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class CatctlThreadMon extends BackBone {
  /**
   * Get instance of Language.
   */
  private final Language lang = Language.getInstance();

  /**
   * the variable has a default value of true.
   * Value is set to false when the thread needs to stop
   */
  private volatile boolean execute = true;
  /**
   * the variable has a default value of true.
   * Value is set to false when the upgrade monitoring needs to stop
   */
  private volatile boolean upgrade = true;



  /**
   * the variable has a default value of false.
   * Value is set to true when the catctl abort file is found
   */
  private volatile boolean abort = false;

  /**
   * Completion status of catctl.pl.
   */
  private volatile int completionStatus = 0;

  /**
   * dbName.
   */
  private final String dbName;

  /**
   * DB NAME display to the user.
   */
  private final String dbNamDsp;


  /**
   * Auto Upgrade logfile.
   */
  private final File autoUpgradeLogFile;

  /**
   * Log directory.
   */
  private final String logDir;

  /**
   * status directory.
   */
  private final String statusDir;


  /**
   * tmp directory.
   */
  private final String tmpDir;



  /**
   * upg directory.
   */
  private final String upgDir;

  /**
   * abort path name.
   */
  private final String catctlAbortFile;


  /**
   * Target home.
   */
  private final String targetHome;

  /**
   * The SID to be upgraded.
   */
  private final String sid;

  private final ManageProgress manageProgress;

  /**
   * Resume file.
   */
  private final File resumeFile;

  /**
   * Monitor thread associated with catctl.pl.
   */
  private final CatctlThreadMonitor catctlThreadMonitor;

  private final boolean isCdb;

  /**
   * SimpleDateFormat is not thread-safe. It is only used here in the constructor, before the
   * monitor thread starts.
   */
  private final SimpleDateFormat formatter
      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private final String phaseDate;
  private final String phaseQuery;


   /**
    * Fraction representing full completion.
    */
  private static final double ALL_DONE = 1.0;

  private final String UPGRADE_RUNNING = lang.txt("UPGRADE_RUNNING");
  private final String COMPILE_RUNNING = lang.txt("COMPILE_RUNNING");

  /**
   * Start message.
   */
  private final String STARTMSG = lang.entxt("START");

  /**
   * Stop message.
   */
  private final String STOPMSG = lang.entxt("STOP");

  /**
   * Begin message.
   */
  private final String BEGINMSG = lang.entxt("BEGIN");

  /**
   * End message.
   */
  private final String ENDMSG = lang.entxt("END");

  /**
   * Lowest phase that either has errors or, for the running instance version, started without
   * ending and has errorcnt -1. DECODE turns an empty result into -1.
   */
  private final String QUERYRESUMEPHASE
    = "select TRIM(DECODE(MIN(PHASENO),null,-1,MIN(PHASENO))) "
          + "FROM registry$upg_resume "
          + "WHERE (errorcnt !=0) "
          + "OR (version=(select version from v$instance) "
          + "AND (starttime = endtime) and errorcnt=-1);";
  /**
   * Highest phase finished with no errors, or -1 when there is none. It is only used to decide
   * that every phase is already done.
   */
  private static final String QUERYRESUMECOMPLETED
      = "select TRIM(DECODE(MAX(PHASENO),null,-1,MAX(PHASENO))) "
        + "FROM registry$upg_resume "
        + "WHERE (errorcnt=0) "
        + "OR (version=(select version from v$instance) "
        + "AND (starttime = endtime) and errorcnt=0);";


  private static final String QUERYCURRENTPHASE
       = "select TRIM(MAX(PHASENO)) " + "FROM registry$upg_resume where STARTTIME > ";


  /**
   * current number of Invalid objects.
   */
  private String invObjects = "0";

  /**
   * previous number of Invalid objects.
   */
  private String prevInvObjects = "0";
  /**
   * total number of Invalid objects at the beginning.
   */
  private long totalInvObjects = 0;

  /**
   * previous phase number.
   */
  private long prevPhase = 0;

  /**
   * current phase number.
   */
  private long currentPhase = 0;

  /**
   * Auto Upgrade logfile path.
   */
  private String autoUpgradeLog;


  /**
   * timer for duration for upgrade before failure.
   * Set from the settings in minutes and converted to milliseconds.
   */
  private long durationTimer = 180L;

  /**
   * wake-up timer, used to wake up and check for progress.
   */
  private long wakeUpTimer = 3L;

  /**
   * list containing all the commands to be executed.
   */
  private ArrayList<String> sqlCommands = null;

  /**
   * list containing all the progress, true or false, reported for the commands.
   */
  private ArrayList<Boolean> progressAry = null;


  /** Executes sql commands.
  */
  private ExecuteSql executeSql = null;

  /**
   * The Database connection.
   */
  private Database database = null;


  /**
   * Get the configuration.
   */
  private final UpgradeConfig upgCfg;

  /**
   * Log instance.
   */
  private final UpgLogger logger;

  /**
   * containerName if container only.
   */
  private final String containerName;
  /**
   * utilities in use.
   */
  private final Utilities utilities;

  /**
   * maximum number of phases in queries .
   */
  private final long maxNoOfPhases;


  /**
   * manageStatus controller.
   */
  private final ManageStatus manageStatus;

  /**
   * Today's date.
   */
  private final Date todaysDate;

  private final BlockingQueue<String> queue;

  private TableBuilder<UpgradePercentage> tableBuilder;

  private List<UpgradePercentage> upgradePercentages;

  private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable;

  /**
   * Creates the monitor for catctl.pl.
   * @param upgCfg -
   *            upgrade config data
   * @param catctlLogFile -
   *            suffix of the autoupgrade log file name
   * @param resumeFile
   *            file created whenever a phase progresses.
   * @param logger
   *            Log instance.
   * @param containerName
   *            container name.
   * @param utilities
   *            utilities in use.
   * @param maxNoOfPhases
   *            number of phases in the queries.
   * @param manageStatus
   *            manageStatus controller.
   * @param todaysDate
   *            date from which phases are queried.
   * @param queue
   *            queue receiving the monitor thread id.
   * @param tableBuilder
   *            The Table builder.
   * @param upgradePercentages
   *            List of upgrade percentages.
   * @param percentagesTable
   *            The Table of percentages of upgrades and their respective status'.
   * @param jobId
   *           The job ID of upgrade.
   */
  CatctlThreadMon(final UpgradeConfig upgCfg,
      final String catctlLogFile, final File resumeFile,
      final UpgLogger logger, final String containerName,
      final Utilities utilities, final long maxNoOfPhases,
      final ManageStatus manageStatus, final Date todaysDate, final BlockingQueue<String> queue,
      final TableBuilder<UpgradePercentage> tableBuilder,
      final List<UpgradePercentage> upgradePercentages,
      final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable,
      final int jobId) {
    this.setJobId(jobId);
    this.upgCfg = upgCfg;
    this.logger = logger;
    targetHome = upgCfg.getTargetHome();
    sid = upgCfg.getSID();
    isCdb = upgCfg.isCdb();
    logDir = upgCfg.getLogDir();
    statusDir = upgCfg.path(Directories.STATUS_DIR.name());
    dbName = upgCfg.getDbName().toLowerCase();
    upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
    tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
    this.containerName = containerName;
    this.utilities = utilities;
    this.maxNoOfPhases = maxNoOfPhases;
    this.manageStatus = manageStatus;
    this.todaysDate = todaysDate;
    manageProgress = this.manageStatus.getManageProgress();
    // The abort file is checked for on every 5-second sleep step.
    catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.queue = queue;
    // The display name is "db-container" in lower case, or just the database name when there is no
    // container.
    dbNamDsp = this.containerName != null ? dbName + "-" + this.containerName.toLowerCase() : dbName;
    // Upgrade progress is not sampled until this log file exists.
    autoUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade" + catctlLogFile + ".log";
    autoUpgradeLogFile = new File(autoUpgradeLog);
    this.resumeFile = resumeFile;
    this.tableBuilder = tableBuilder;
    this.upgradePercentages = upgradePercentages;
    this.percentagesTable = percentagesTable;
    phaseDate = formatter.format(this.todaysDate);
    // The Java pattern yyyy-MM-dd HH:mm:ss and the SQL mask YYYY-MM-DD HH24:MI:SS must describe
    // the same layout, or TO_TIMESTAMP fails. The query only sees phases started after todaysDate.
    phaseQuery = new StringBuilder().append(QUERYCURRENTPHASE)
        .append("TO_TIMESTAMP(").append("'").append(phaseDate).append("'")
        .append(", ").append("'").append("YYYY-MM-DD HH24:MI:SS").append("'")
        .append(");").toString();
    catctlThreadMonitor = new CatctlThreadMonitor();
  }


  /**
   * Returns the monitor thread for catctl.pl.
   * @return
   *            Thread for catctl.pl
   */
  public Thread getCatctlThreadMonitorId() {
    return catctlThreadMonitor;
  }

  /**
   * This ends all monitoring loops within one 5-second sleep step. The status given here decides
   * failure or success in the final table.
   */
  public void stopExecuting(final int status) {
    this.execute = false;
    completionStatus = status;
  }
  /**
   * This ends only the upgrade loops. Compile monitoring still runs until stopExecuting.
   */
  public void stopUpgrade() {
    this.upgrade = false;
  }

  /**
   * private inner class for monitor thread for catctl.pl.
   * monitor thread, checking progress of catctl.pl.
   */
  private final class CatctlThreadMonitor extends Thread {

    @Override
    public void run() {
      long totalTime = 0L;
      long prevPhase = 0L;
      long currentPhase = 0L;
      double completed = 1.0;
      String result = "";
      String msgeng = "";
      String msgloc = "";

      logger.info(STARTMSG);
      // The per-database thread name tells the monitor threads of several databases apart in logs.
      Thread.currentThread().setName("monitor_" + dbNamDsp);
      try {
        // The thread id is handed to whoever reads the queue. put blocks while the queue is full.
        // An interrupt here is logged and monitoring still goes on.
        queue.put("monitor@" + Thread.currentThread().getId());
      } catch (InterruptedException e) {
        msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION",
            dbNamDsp);
        msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION",
            dbNamDsp);
        logger.error(msgeng, e, msgloc);
      }
      executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
      database = Database.useTarget(logger, upgCfg, getJob().getStageName());
      sqlCommands = new ArrayList<String>();
      progressAry = new ArrayList<Boolean>();
      totalTime = doUpgradeMonitor();
      // Both lists are emptied so the compile phase runs only its invalid-object query and judges
      // only its own samples.
      sqlCommands.clear();
      progressAry.clear();
      doCompilationsMonitor(totalTime);
      // The final call always passes 1.0, so the table ends at success unless completionStatus is
      // non-zero.
      result = displayCompletionPercentage(completed, true,
          "COMPLETION_PERCENTAGE", completionStatus);
      logger.info(STOPMSG);
    }

    /**
     * sleepTime
     * sleeping for the time period provided.
     * Once the time period has elapsed, the function returns
     * @param wakupTimer How long to sleep.
     * @return  number of milliseconds that the thread slept.
     */
    private long sleepTime(final long wakupTimer) {
      long currentWait = 0;
      File file = new File(catctlAbortFile);
      // The wait runs in 5-second steps so the abort file and the stop flag are checked often. The
      // returned time can exceed the request by up to one step. A 3-minute wake-up is 36 steps,
      // and sleepTime(5000L) is a single step.
      while (currentWait < wakupTimer && execute) {
        try {
          Thread.sleep(5000L);
          currentWait += 5000L;
          // Finding the abort file sets status 1, which makes the final table show the upgrade as
          // failed.
          if (file.exists()) {
            abort = true;
            stopExecuting(1);
          }
        } catch (InterruptedException e) {
          // An interrupt clears execute, which ends every monitoring loop, including the compile
          // ones.
          execute = false;
        }
      }
      return currentWait;
    }


    /**
     * updatePhase
     * Checking the current phase and updating the progress bar.
     * @param prevPhase The previous phase number being executed.
     * @return  The current phase number.
     */
    private long updatePhase(final long prevPhase) {
      long currentPhase = 0L;
      double completed = 0.0;
      double remaining = 0.0;
      boolean isProgress = false;
      String result = "";
      String leftToDo = "";

      /* The formatter formats the output in a right format */
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      // One fraction digit for the remaining share, so 1/3 left shows as "33.3%".
      percentFormat.setMaximumFractionDigits(1);

      currentPhase = getCurrentPhaseNo(prevPhase);
      if (currentPhase != prevPhase) {
        isProgress = true;
      }
      // A phase number above maxNoOfPhases is capped at 0.99 so the bar never reads 100% while the
      // upgrade is still running. For example, phase 54 of 108 gives 0.5: "50%" done and "50%"
      // left.
      if (currentPhase > maxNoOfPhases) {
        completed = 0.99;
      } else {
        completed = (double) currentPhase / (double) maxNoOfPhases;
      }
      result = displayCompletionPercentage(completed, isProgress, "COMPLETION_PERCENTAGE", 0);
      remaining = ALL_DONE - completed;
      leftToDo = percentFormat.format(remaining);
      try {
        // Adding .5 before the int cast rounds half up, so 0.505 reports 51.
        manageProgress.updateUpgradeStatus(statusDir,
            dbName, containerName, UPGRADE_RUNNING,
            isProgress ? lang.txt("YES")
                : lang.txt("NO"), (int) (completed * 100 + .5),
                leftToDo,
            lang.txt("PHASE_NO", currentPhase, Long.toString(maxNoOfPhases)));
      } catch (UpgException e) {
        String msgeng = lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.entxt("CONTINUE"));
        String msgloc = lang.txt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
      return currentPhase;
    }


    /**
     * doUpgradeMonitor
     * This method will monitor if Upgrade progresses and will check if hung.
     * @return  total time taken by thread.
     */
    private long doUpgradeMonitor() {
      long grandTotalTime = 0L;

      String msgloc = "";
      String msgeng = "";
      logger.info(BEGINMSG + lang.entxt("MONITOR_THREAD"));

      setDurationTimer();
      setWakeupTimer();

      logger.info(lang.entxt("UPGRADE_MONITOR_VALUES",
          AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER),
          AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER)));
      grandTotalTime = upgradeProgress();
      grandTotalTime += upgradeHungProgress();

      logger.info(ENDMSG + lang.entxt("MONITOR_THREAD"));
      return grandTotalTime;
    }



    private boolean isUpgradeProgress() {
      boolean isProgress = false;
      // This uses the outer fields, so the phase seen on the last pass carries over between passes
      // and between the two upgrade loops.
      prevPhase = currentPhase;
      currentPhase = updatePhase(prevPhase);
      if (prevPhase != currentPhase) {
        isProgress = true;
        try {
          // The file is created on the first phase change. Later calls leave an existing file as
          // it is, and failures are ignored.
          resumeFile.createNewFile();
        } catch (IOException e) {
          // Do not display any errors, just ignore the file
        }
        pulse();
      }
      return isProgress;
    }

    /**
     * upgradeProgress
     * This method will monitor if the upgrade progresses.
     * @return  total time taken by thread.
     */
    private long upgradeProgress() {
      long totalTimer = 0L;
      long totalTime = 0L;
      boolean isProgress = false;


      // Only time spent while the autoupgrade log exists and the database is open counts toward
      // durationTimer. Waiting for either of them is not charged.
      while (totalTimer < durationTimer && execute && upgrade) {
        if (autoUpgradeLogFile.exists()
            && database.isDBOpened(containerName, false)) {
          isProgress = isUpgradeProgress();

          totalTime = sleepTime(wakeUpTimer);
          totalTimer += totalTime;
        } else {
          sleepTime(5000L);
        }
      }
      // Both flags still being set means the loop ended because the duration timer ran out, not
      // because of a stop call.
      if (execute && upgrade) {
        String msgeng = lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED",
            dbNamDsp);
        String msgloc = lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED",
            dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
      }
      return totalTimer;
    }

    /**
     * upgradeHungProgress
     * This method will monitor if the upgrade is hung.
     * @return  total time taken by thread.
     */
    private long upgradeHungProgress() {
      boolean isProgress = false;
      String prevCmdsInProgress = "0";
      String cmdsInProgress = "0";
      long totalTime = 0L;
      long totalTimer = 0L;
      long grandTotalTime = 0L;
      // This is the only query in sqlCommands during this phase. A changing sum of session command
      // codes is taken as a sign of activity when the phase number stands still.
      sqlCommands
          .add("select (trim(sum(command))) from v$session;");

      // This loop has no time limit. It runs until stopUpgrade or stopExecuting is called.
      while (execute && upgrade) {
        if (!database.isDBOpened(containerName, false)) {
          sleepTime(5000L);
        } else {
          isProgress = isUpgradeProgress();
          // The session query runs only when the phase did not move, and only if the database is
          // still open after the phase queries.
          if (!isProgress && database.isDBOpened(containerName, false)) {
            prevCmdsInProgress = cmdsInProgress;
            cmdsInProgress = executeSql.doSqlCmds(sqlCommands,
                containerName, null, Boolean.valueOf(true));
            if (!cmdsInProgress.equals(prevCmdsInProgress)) {
              isProgress = true;
              pulse();
            }
            displaySqlStatmentCount(prevCmdsInProgress, cmdsInProgress,
                isProgress);
          }
          progressAry.add(Boolean.valueOf(isProgress));
          // Samples are collected in windows of about 15 minutes (900000 ms). The check runs on
          // the first pass after the window is exceeded, and the list is then cleared for the next
          // window.
          if (totalTimer > 900000L) {
            checkProgress(progressAry, UPGRADE_RUNNING);
            totalTimer = 0L;
            progressAry.clear();
          }
          totalTime = sleepTime(wakeUpTimer);
          totalTimer += totalTime;
          grandTotalTime += totalTime;

        }
      }
      return grandTotalTime;
    }

    /**
     * doCompilationsMonitor
     * This method will monitor if compilations progress.
     * @param totalTime total time already taken for threads to sleep.
     */
    private void  doCompilationsMonitor(final long totalTime) {
      logger.info(BEGINMSG + lang.entxt("MONITOR_THREAD"));
      compileProgress(totalTime);
      compileHungProgress();
      logger.info(ENDMSG + lang.entxt("MONITOR_THREAD"));
    }

    private boolean isCompileProgress() {
      boolean isProgress = false;
      prevInvObjects = invObjects;
      isProgress = false;

        invObjects = executeSql.doSqlCmds(sqlCommands,
            containerName, null, Boolean.valueOf(true));
        // The first non-zero, parseable count becomes the baseline. While the count reads 0 or
        // cannot be parsed, the baseline stays 0 and is retried on the next pass.
        if (totalInvObjects == 0L) {
          try{
            totalInvObjects = Long.parseLong(invObjects.trim());
          } catch (NumberFormatException e) {
            totalInvObjects = 0L;
          }
        }
        if (!prevInvObjects.equals(invObjects)) {
          isProgress = true;
          pulse();
        }
        displayInvalidObjectsCount(invObjects, totalInvObjects, isProgress);
        return isProgress;
    }
    /**
     * compileProgress
     * This method will monitor if compilations progress.
     * @param totalTime
     *        total time already taken for thread to sleep.
     */
    private void compileProgress(final long totalTime) {
      long totalTimer = 0L;
      long total = 0L;
      String msgloc = "";
      String msgeng = "";
      boolean isProgress = false;

      sqlCommands
          .add("select (trim(count(*))) from dba_objects where status = 'INVALID';");

      // The compile phase gets whatever duration budget the upgrade phases left. For example, 180
      // minutes minus 150 used leaves 30. When nothing is left, the loop is skipped and the
      // timer-exceeded message is logged at once.
      adjustDurationTimer(totalTime);
      while (totalTimer < durationTimer && execute) {
        if (!database.isDBOpened(containerName, false)) {
          sleepTime(5000L);
        } else {
          isProgress = isCompileProgress();
          // Wake up and try again
          total = sleepTime(wakeUpTimer);
          totalTimer += total;
        }
      }
      if (execute) {
        msgeng = lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED",
            dbNamDsp);
        msgloc = lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED",
            dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
      }
    }

    /**
     * compileHungProgress
     * This method will monitor if compilations are hung.
     *
     */
    private void compileHungProgress() {
      boolean isProgress = false;
      long total = 0L;
      long totalTimer = 0L;

      while (execute) {
        // Like the upgrade hang loop, this loop has no time limit and ends only when execute is
        // cleared.
        if (!database.isDBOpened(containerName, false)) {
          sleepTime(5000L);
          continue;
        }

        isProgress = isCompileProgress();

        progressAry.add(Boolean.valueOf(isProgress));
        if (totalTimer > 900000L) {
          checkProgress(progressAry, COMPILE_RUNNING);
          totalTimer = 0L;
          progressAry.clear();
        }
        total = sleepTime(wakeUpTimer);
         totalTimer += total;
      }
    }

    /**
     * displayCompletionPercentage
     * This method will build a string containing the percentage to be displayed.
     * @param completed
     *        a double of percentage completed.
     * @param isProgress
     *        whether progress was made.
     * @param msg
     *        message to be displayed.
     * @param status
     *        return status of catctl.pl.
     * @return  String percentage being displayed with % sign.
     */
    private String displayCompletionPercentage(final double completed,
        final boolean isProgress, final String msg, final int status) {
      /* The formatter formats the output in a right format */
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      // With no fraction digits, the 0.99 cap formats as "99%", so success only appears once
      // completed is passed as 1.0.
      percentFormat.setMaximumFractionDigits(0);

      /* The result variable ends up containing the percentage string,
       * which is later used to display the completion percentage on the terminal */
      String result = percentFormat.format(completed);
      String msgeng = "";
      String msgloc = "";
      String tableString = "";
      String conName = "";
      if (upgCfg.isCdb()) {
        conName = containerName;
      } else {
        conName = dbName;
      }

      // Rows are looked up under upgCfg.getDbName() as given, while dbName is lowercased. The row
      // is matched case-insensitively on the container name for a CDB and on dbName otherwise.
      for (UpgradePercentage upgradePercentage : percentagesTable.get(upgCfg.getDbName())) {
        if (upgradePercentage.getConName().equalsIgnoreCase(conName)) {
          // A non-zero catctl status always shows as failed. Only a formatted "100%" shows
          // success, and other values show the percentage and also update the job message.
          if (status != 0) {
            msgloc = lang.txt("UPGRADE_FAILED", dbNamDsp);
          } else if (result.equals("100%")) {
            msgloc = lang.txt("UPGRADE_SUCCESS", dbNamDsp);
          } else {
            msgloc = lang.txt("UPGRADE_COMPLETED", result);
            if (upgCfg.isCdb()) {
              msgeng = lang.entxt("UPGRADE_LSJ_MSG", result, conName);
            } else {
              msgeng = lang.entxt("UPGRADE_LSJ_MSG", result, "");
            }
            updateMessage(msgeng);
          }
          // update the table
          upgradePercentage.setPercentage(msgloc);
        }
      }
      tableString += tableBuilder.createString(percentagesTable.get(upgCfg.getDbName()));

      msgeng = lang.entxt(msg, lang.entxt("UPGRADE_RUNNING"),
          result, dbNamDsp, "", tableString);
      msgloc = lang.txt(msg, lang.txt("UPGRADE_RUNNING"),
          result, dbNamDsp, "", tableString);
      updateDetails(msgloc.replaceAll("\n", "\n                 "));
      // Failures update the details but are not logged here.
      if (status == 0) {
        logger.info(msgeng, msgloc);
      }
      return result;
    }

    /**
     * displayInvalidObjectsCount
     * This method will display a string containing the number of
     * invalid objects to be compiled.
     * @param invObjects
     *        string containing total number of invalid objects
     *        currently.
     * @param totalInvObjects
     *        actual total number of invalid objects to compile.
     * @param isProgress
     *        is SQL progressing.
     */
    private void displayInvalidObjectsCount(final String invObjects,
        final long totalInvObjects, final boolean isProgress) {
      long invObjectsCnt = 0L;
      double completed = 0.0;
      /* The formatter formats the output in a right format */
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);

      /* The result variable ends up containing the percentage string,
       * which is later used to display the completion percentage on the terminal */
      String result = "";
      String invObjs = invObjects.trim();
      String msgeng = "";
      String msgloc = "";
      String tableString = "";
      String conName = "";
      double remaining = 0.0;
      String leftToDo = "";
      try{
        invObjectsCnt = Long.parseLong(invObjs);
      } catch (NumberFormatException e) {
        invObjectsCnt = 0L;
      }
      // Completion is the share of the baseline already compiled. A baseline of 400 with 100 still
      // invalid gives 0.75, shown as "75%". A current count of 0, an unparseable count, or one
      // equal to the baseline leaves completed at 0.
      if (invObjectsCnt != 0 && totalInvObjects != 0L) {
        if (invObjectsCnt != totalInvObjects) {
          remaining = totalInvObjects - invObjectsCnt;
          completed = remaining / totalInvObjects;
        }
      }
      result = percentFormat.format(completed);
      leftToDo = percentFormat.format(ALL_DONE - completed);
      try {
        manageProgress.updateUpgradeStatus(statusDir,
            dbName, containerName, COMPILE_RUNNING,
            isProgress ? lang.txt("YES")
                : lang.txt("NO"), (int) (completed * 100 + .5),
                leftToDo,
            lang.txt("COMPILE_NO", Long.toString(invObjectsCnt), Long.toString(totalInvObjects)));
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }

      if (upgCfg.isCdb()) {
        conName = containerName;
      } else {
        conName = dbName;
      }
      for (UpgradePercentage upgradePercentage : percentagesTable.get(upgCfg.getDbName())) {
        if (upgradePercentage.getConName().equalsIgnoreCase(conName)) {
          if (result.equals("100%")) {
            msgloc = lang.txt("COMPILE_SUCCESS", conName);
          } else {
            msgloc = lang.txt("COMPILE_COMPLETED", result);
            if (upgCfg.isCdb()) {
              msgeng = lang.entxt("COMPILE_LSJ_MSG", result, conName);
            } else {
              msgeng = lang.entxt("COMPILE_LSJ_MSG", result, "");
            }
            updateMessage(msgeng);
          }
          // update the table
          upgradePercentage.setPercentage(msgloc);
        }
      }
      tableString += tableBuilder.createString(percentagesTable.get(upgCfg.getDbName()));

      msgeng = lang.entxt("COMPLETION_PERCENTAGE",
          lang.entxt("COMPILE_RUNNING"), result, dbNamDsp,
          lang.entxt("INVALID_OBJS_COUNT", invObjs), tableString);
      msgloc = lang.txt("COMPLETION_PERCENTAGE",
          lang.txt("COMPILE_RUNNING"), result, dbNamDsp,
          lang.txt("INVALID_OBJS_COUNT", invObjs),tableString);
      updateDetails(msgloc.replaceAll("\n", "\n                 "));
      logger.info(msgeng, msgloc);
    }

    /**
     * displaySqlStatmentCount
     * This method will display a string containing the number of
     * statements being processed by sql.
     * @param prevCmdsInProgress
     *        the previous string containing total number of
     *        commands currently in progress.
     * @param cmdsInProgress
     *        current string containing total number of commands
     *        currently in progress.
     * @param isProgress
     *        is SQL progressing.
     */
    private void displaySqlStatmentCount(final String prevCmdsInProgress,
        final String cmdsInProgress, final boolean isProgress) {
      String msgeng = lang.entxt("COMMANDS_IN_PROGRESS",
          prevCmdsInProgress, cmdsInProgress,
          dbNamDsp);
      // Line breaks are removed so the message stays on a single log and status line.
      msgeng = msgeng.replaceAll(Constants.NEW_LINE, "");
      String msgloc = lang.txt("COMMANDS_IN_PROGRESS",
          prevCmdsInProgress, cmdsInProgress,
          dbNamDsp);
      msgloc = msgloc.replaceAll(Constants.NEW_LINE, "");
      logger.info(msgeng, msgloc);
      if (isProgress) {
        updateDetails(msgloc);
      }
      try {
        manageProgress.updateUpgradeStatus(statusDir,
            dbName, containerName, UPGRADE_RUNNING,
            isProgress ? lang.txt("YES")
                : lang.txt("NO"), 0, null,
                msgloc);
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
    }

    /**
     * checkProgress.
     * Checks if progress is still being made.
     *@param progressAry
     *       list containing if progress made for a certain record.
     *@param msgName
     *       operation performed.
     */
    private void checkProgress(final ArrayList<Boolean> progressAry, final String msgName) {
      boolean isProgress = false;
      String msgeng = "";
      String msgloc = "";
      String msglocprogress = "";
      String msglocoperation = msgName;

      // One sample with progress in the window is enough. An empty window counts as no progress.
      for (boolean temp : progressAry) {
        if (temp) {
          isProgress = true;
          break;
        }
      }
      if (isProgress) {
        msgeng = lang.entxt("UPGRADE_IS_PROGRESSING", getJob().getStageName(), dbNamDsp);
        msgloc = lang.txt("UPGRADE_IS_PROGRESSING", getJob().getStageName(), dbNamDsp);
        logger.info(msgeng, msgloc);
        pulse();
        updateDetails(msgloc);
        msglocprogress = lang.txt("YES");
      } else {
        msgeng = lang.entxt("UPGRADE_IS_NOT_PROGRESSING", getJob().getStageName(), dbNamDsp);
        msgloc = lang.txt("UPGRADE_IS_NOT_PROGRESSING", getJob().getStageName(), dbNamDsp);
        logger.info(msgeng, msgloc);
        updateDetails(msgloc);
        msglocprogress = lang.txt("NO");
      }
      try {
        manageProgress.updateUpgradeStatus( statusDir,
            dbName, containerName, msglocoperation,
            msglocprogress, 0,
            null, msgloc);
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE",
            e.getMessage(),
            lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE",
            e.getMessage(), lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);
      }
    }

    /**
     * setDurationTimer Sets default timer. Changes from minutes to
     * milliseconds
     */
    private void setDurationTimer() {
      // The setting must be a whole number of minutes, or parseInt throws. For example, 180
      // minutes becomes 10,800,000 ms.
      durationTimer = Integer
          .parseInt(AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER));
      durationTimer = durationTimer * 60000L;
    }

    /**
     * adjustDurationTimer Adjusts default duration timer based on the
     * time taken previously for total.
     *
     * @param adjustTime
     *        how much time to subtract from duration.
     */
    private void adjustDurationTimer(final long adjustTime) {
      if (adjustTime < durationTimer) {
        durationTimer = durationTimer - adjustTime;
      } else {
        durationTimer = 0;
      }
      // durationTimer is shown in minutes here.
      logger.info(lang.entxt("UPGRADE_MONITOR_VALUES",
          durationTimer / 60000L, wakeUpTimer));
    }

    /**
     * setWakeupTimer Sets default wake up timer. Changes from minutes
     * to milliseconds
     */
    private void setWakeupTimer() {
      // The setting must be a whole number of minutes, or parseInt throws. For example, 3 minutes
      // becomes 180,000 ms, which is 36 sleep steps.
      wakeUpTimer = Integer
          .parseInt(AutoUpgMain.settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER));
      wakeUpTimer = wakeUpTimer * 60000L;
    }

    /**
     * getCurrentPhaseQuery.
     * Checks given phases query.
     * @param phaseQuery
     *         phase to query.
     * @return  The current phase number being executed.
     */
    private long getCurrentPhaseQuery(final String phaseQuery) {
      String currentPhaseNo = "";
      long returnPhaseNo = 0L;
      List<String> currentPhase = new ArrayList<>();

      currentPhase.add(phaseQuery);
      currentPhaseNo = executeSql.doSqlCmds(currentPhase,
          containerName, null, Boolean.valueOf(true));
      // The SQL output may carry line breaks, which parseLong would reject.
      if ((currentPhaseNo != null) && !currentPhaseNo.isEmpty()) {
        currentPhaseNo = currentPhaseNo.replaceAll(Constants.NEW_LINE, "");
      }
      // Null, empty or non-numeric output makes parseLong throw, and the result falls back to 0.
      // Callers treat 0 as "no phase found", and it is not the -1 the resume queries use for
      // "none".
      try{
        returnPhaseNo = Long.parseLong(currentPhaseNo);
      } catch (NumberFormatException e) {
        returnPhaseNo = 0L;
      }
      return returnPhaseNo;
    }

    /**
     * getCurrentPhase.
     * Checks current phase number and returns it.
     * @param prevPhase The previous phase number being executed
     * @return  The current phase number being executed.
     */
    private long getCurrentPhaseNo(final long prevPhase) {
      String currentPhaseNo = "";
      long returnPhaseNo = prevPhase;

      // The phase is resolved in up to three queries. First comes the highest phase started after
      // todaysDate. If that gives 0 (no row or unparseable output), the resume table is asked for
      // the lowest unfinished or failed phase. If that gives -1, the highest finished phase is
      // looked up, and finding any such phase reports maxNoOfPhases, so the bar reads complete. A
      // final -1 becomes 0.
      returnPhaseNo = getCurrentPhaseQuery(phaseQuery);
      if (returnPhaseNo == 0L) {
        returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMEPHASE);
        if (returnPhaseNo == -1L) {
          returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMECOMPLETED);
          if (returnPhaseNo != -1L) {
            returnPhaseNo = maxNoOfPhases;
          }
        }
        if (returnPhaseNo == -1L) {
          returnPhaseNo = 0;
        }
      }
      return returnPhaseNo;
    }
  }
}
