/*
 * Runs the pre-upgrade or post-upgrade fixups for one database job. The stage is fixed by the
 * factory method used, and it decides which fixups the parser selects, which progress stage is
 * reported and which failed-fixups log is read. The main executeFixups parses the checklist into
 * per-container fixup lists and gets an inspector from the checks toolbox. It then starts a worker
 * thread that runs the fixups, starts the reporting worker, and pushes each recorded fixup error
 * to the queue, throwing if any error was seen. setFixupStatus runs afterwards and uses the
 * inspector stored by executeFixups, plus the values given to the three setters.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Pre/Post upgrade fix-up toolbox (only do actions around targets)
 *
 */
class FixesToolBox extends AbstractToolBox {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final Stage stage;
  /**
   * Volatile because the worker thread sets it while the calling thread reads it through
   * isExecutionWithErrors.
   */
  private volatile boolean executionWithErrors = false;

  /**
   * Stays 0 unless setExecStatus is called; setFixupStatus passes it, with msgLoc, to failedList.
   */
  private int execStatus = 0;
  private String msgLoc = null;
  private String moduleLoc = null;

  private FixesToolBox(
    final int jobId,
    final UpgradeConfig uc,
    final UpgLogger logger,
    final Stage stage
  ) {
    super(logger,uc,stage);
    // The job id is set on the base toolbox, and getJob() later uses it to name the worker thread
    // and build queue messages.
    setJobId(jobId);
    this.uc = uc;
    this.logger = logger;
    this.stage = stage;
  }

  /**
   * Create instance for prefixups
   *
   * @param jobId          job id
   * @param uc             upgrade config
   * @param logger         logger
   * @return               new instance
   */
  static FixesToolBox createPreInstance(
    final int jobId,
    final UpgradeConfig uc,
    final UpgLogger logger
  ) {
    return new FixesToolBox(jobId, uc, logger, Stage.PREFIXUPS);
  }

  /**
   * Create instance for postfixups
   *
   * @param jobId          job id
   * @param uc             upgrade config
   * @param logger         logger
   * @return               new instance
   */
  static FixesToolBox createPostInstance(
    final int jobId,
    final UpgradeConfig uc,
    final UpgLogger logger
  ) {
    return new FixesToolBox(jobId, uc, logger, Stage.POSTFIXUPS);
  }

  /**
   * Parse the checklist file to identify the fixables.
   *
   * @param rawCheckListFile checklist file
   * @return Fixable checks
   * @throws Exception if the checklist file is missing or can't be parsed
   */
  Map<String, List<String>> createFixupLists(
    final String rawCheckListFile
  ) throws Exception {
    logger.info(lang.entxt("AUC_2",rawCheckListFile));
    // An empty name would make lastIndexOf return -1, so substring(0, -1) would throw; a non-empty
    // name with no separator still fails that way, and the catch below turns it into ERROR1313.
    if (rawCheckListFile == null || rawCheckListFile.equals("")) {
      throw new AutoUpgException(Constants.ERROR1317);
    }
    try {
      final FixupParser fixupParser = new FixupParser(logger);
      // The parser receives the stage, the file, and its directory, which is everything before the
      // last separator: "/tmp/a/checklist.cfg" gives "/tmp/a". The result maps each container name
      // to its fixup names.
      return fixupParser.parse(
        stage,
        rawCheckListFile,
        rawCheckListFile.substring(
          0,
          rawCheckListFile.lastIndexOf(File.separator)
        ),
        true,
        uc.isRunTimeZoneUpg()
      );
    } catch (Exception e) {
      // Only the message is logged, and the original exception is replaced by ERROR1313 rather
      // than chained.
      logger.error(e.getMessage());
      throw new AutoUpgException(Constants.ERROR1313);
    }
  }

  void notifyStatus() {
    // Looks up this database's job progress by name and records the toolbox stage as both the
    // fixup stage and the current stage name.
    final JobProgress jobProgress = ManageStatus
      .getInstance()
      .getManageProgress()
      .getProgress()
      .getJob(uc.getDbName());
    if (stage == Stage.PREFIXUPS) {
      jobProgress.setFixupStage(Stage.PREFIXUPS);
      jobProgress.setCurrentStage(Stage.PREFIXUPS.name());
    } else {
      jobProgress.setFixupStage(Stage.POSTFIXUPS);
      jobProgress.setCurrentStage(Stage.POSTFIXUPS.name());
    }
  }

  /**
   * Create new thread and execute the parsed check list.
   *
   * @param dbUpgradeInspector the database inspector that paces the
   *        dance to run the upgrade actions
   * @param fixupsList packed container of check names indexed by container
   */
  void executeFixups(final DBUpgradeInspector dbUpgradeInspector,
                             final Map<String, List<String>> fixupsList) {
    // Kept in the inherited field so scanResults and setFixupStatus can read this inspector later;
    // both depend on this call having run first.
    this.dbUpgradeInspector = dbUpgradeInspector;
    // The thread is named after the job, e.g. job 7 gives "fixups-7". Failures inside it are
    // logged, and an unexpected failure marks the execution as having errors.
    actionWorker = new Thread("fixups-"+getJob().getJobId()) {
      @Override
      public void run() {
        try {
          updateStatus(Status.RUNNING);
          dbUpgradeInspector.runUpgradeFixUps(fixupsList, stage);
        } catch (InterruptedException e) {
          // An interruption is only logged and does not set the error flag; both failure paths
          // interrupt the reporting worker so it stops polling.
          logger.info(lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
          gossipWorker.interrupt();
        } catch (Exception e) {
          logger.error(lang.entxt("ERROR_FIXUPS"), e);
          executionWithErrors = true;
          gossipWorker.interrupt();
        }
      }
    };
    // The reporter is initialised on the calling thread before the worker starts running fixups.
    dbUpgradeInspector.reporterInit();
    actionWorker.start();
  }

  void scanResults(final BlockingQueue<String> queue) {
    final Map<String, List<String>> execErrorsFixup =
                                    dbUpgradeInspector.getFixupError();
    for (final String conName: execErrorsFixup.keySet()) {
      for (final String checkName: execErrorsFixup.get(conName)) {
        final String message =
            "fixuperror@@" + getJob().getStageName() + "@@" + checkName + "@@" + conName;
        queue.offer(message);
        executionWithErrors = true;
      }
    }
  }

  boolean isExecutionWithErrors() {
    return executionWithErrors;
  }

  /**
   * The order matters. Parsing and inspector setup can throw before any status is reported, and
   * the inspector's logs base is set before the fixups start.
   */
  void executeFixups(
    final String logsLocation,
    final BlockingQueue<String> queue,
    final String  checklistLocation,
    final ChecksToolBox checksToolBox
  ) throws Exception {
    // Prepares the parsed lists
    final Map<String, List<String>> fixupsList =
      createFixupLists(checklistLocation);
    // separate initialization block
    final DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();

    notifyStatus();

    logger.info(lang.entxt("EXECUTING_FIXUPS", uc.getDbName()));
    logger.info(lang.entxt("EXECUTING_COMMANDS",lang.entxt("DBFIX_PREUPGRADE")));

    dbUpgradeInspector.setLogsBase(logsLocation);

    // Pass discovered fixable issues
    executeFixups(
      dbUpgradeInspector,
      fixupsList
    );

    // Must follow executeFixups, because the worker interrupts gossipWorker on failure.
    startGossipWorker();

    scanResults(queue);

    // report that the fixups finished
    logger.info(lang.entxt("FINISHED_FIXUPS", uc.getDbName()));

    // Errors may come from the worker thread or from scanResults; either one ends the stage with
    // ERROR1316.
    if (isExecutionWithErrors()) {
      throw new AutoUpgException(Constants.ERROR1316);
    }
  }

  void evaluateNonFixables(
    final Map<String, List<CheckResult>> fixupsListAfterFixes,
    final ChecksToolBox checksToolBox
  ) throws Exception {
    // Identify results that Still require manual approach
    // even after automatic fixes executed.
    final String nonFixables = checksToolBox.getPreCheckBlockers(fixupsListAfterFixes);
    // An empty string means no blockers remain; anything else is logged in both languages and
    // fails with ERROR1312.
    if(!nonFixables.equals("")){
      logger.error(
        lang.entxt("FIXUPS_NON_FIXABLE", nonFixables), lang.txt("FIXUPS_NON_FIXABLE", nonFixables)
      );
      throw new AutoUpgException(Constants.ERROR1312);
    }
  }

  void setFixupStatus() {
    final String dbName = uc.getDbName().toLowerCase();
    int status = 0;
    // The failed-fixups log sits under the inspector's logs base: a base of "/logs" gives "/logs"
    // + FILE_SEP + "failed_prefixups.log" for the pre stage.
    String failedFixUps = dbUpgradeInspector.getLogsBase()+Constants.FILE_SEP;
    final ManageStatus manageStatus = ManageStatus.getInstance();

    if (stage == Stage.PREFIXUPS) {
      failedFixUps = failedFixUps+"failed_prefixups.log";
    } else {
      failedFixUps = failedFixUps+"failed_postfixups.log";
    }

    String failedFixUpsList = failedList(failedFixUps, execStatus, msgLoc);
    // A null result from failedList means nothing failed, so the status stays 0 and the failure
    // list becomes empty text.
    if (failedFixUpsList != null) {
      status = 1;
    } else {
      failedFixUpsList = "";
    }

    try {
      if (status == 0) {
        manageStatus.writeJsonStatus(dbName,getJob().getStageName(),status,
            null,lang.txt("DBFIXUP_REASON",moduleLoc,lang.txt("SUCCEEDED")," "),
            lang.txt("NONE"),lang.txt("RETURN_SUCCESS"),false,lang.txt("NONE"));
      } else {
        manageStatus.writeJsonStatus(dbName,getJob().getStageName(),status,
            null,lang.txt("DBFIXUP_REASON",moduleLoc, lang.txt("FAILED"),
            "["+failedFixUpsList+"]"),lang.txt("MANUAL"),lang.txt("RETURN_ERROR"),
            false, lang.txt("NONE"));
      }
    } catch (UpgException e) {
      // A failure to write the JSON status is only warned about, so the job continues.
      final String msgeng = lang.entxt("ERROR_WRITING_FILE",e.getMessage(),lang.entxt("CONTINUE"));
      final String msgloc = lang.txt("ERROR_WRITING_FILE",e.getMessage(),lang.txt("CONTINUE"));
      logger.warn(msgeng, e, msgloc);
    }
  }

  /**
   * Read by setFixupStatus, so it must be set before that call to take effect.
   */
  void setExecStatus(final int execStatus) {
    this.execStatus = execStatus;
  }

  void setMsgLoc(final String msgLoc) {
    this.msgLoc = msgLoc;
  }

  void setModuleLoc(final String moduleLoc) {
    this.moduleLoc = moduleLoc;
  }

}
