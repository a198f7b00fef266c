/*
 * Drives one checks stage of a job. initialSetup writes the pfiles and builds the inspector, and
 * must come before startActionWorker, which runs the checks on its own thread into the inherited
 * checkList. After the run, scanResults queues runtime errors, generateReports records the
 * checklist path in the job context, and setCheckStatus reads that path. setCheckStatus also reads
 * the failed-checks log and checkList to write JSON status. execStatus, msgLoc and moduleLoc are
 * set through setters before setCheckStatus reads them. The factories fix the stage at PRECHECKS
 * or POSTCHECKS, but setStage can change it.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

class ChecksToolBox extends AbstractToolBox {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private Stage stage;
    /**
     * Set only by scanResults and never cleared, so one runtime error marks the whole object.
     */
    private boolean executionWithErrors = false;
    /**
     * A value of 1 makes failedList append msgLoc to the failure text; the default of 0 does not.
     */
    private int execStatus = 0;
    /**
     * Also overwritten when a per-check JSON write fails in setCheckStatus. By then failedList has
     * already run, so the new value only affects later calls.
     */
    private String msgLoc = null;
    /**
     * Prefix written before the check name in each per-check status entry.
     */
    private String moduleLoc = null;

    /**
     * Private; instances come only from the two factory methods.
     */
    private ChecksToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions, Stage stage) {
        super(logger, uc, stage);
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.pFileActions = pFileActions;
        this.stage = stage;
    }

    static ChecksToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.PRECHECKS);
    }

    static ChecksToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger, PFileActions pFileActions) {
        return new ChecksToolBox(jobId, uc, logger, pFileActions, Stage.POSTCHECKS);
    }

    DBUpgradeInspector initialSetup() throws Exception {
        // RUNNING is set even when the inspector already exists. A repeated call returns the same
        // inspector without writing the pfiles again.
        updateStatus(Status.RUNNING);
        if (dbUpgradeInspector != null) {
            return dbUpgradeInspector;
        }
        // The pfiles come first because initializeDBUI hands their paths to the builder.
        createPfiles();
        return initializeDBUI();
    }

    void startActionWorker() {
        // For job 7 the thread is named "checks-7". Its run body reads dbUpgradeInspector and
        // gossipWorker, so both must be set before it starts.
        actionWorker = new Thread("checks-" + getJob().getJobId()) {

            @Override
            public void run() {
                try {
                    // Any stage other than PRECHECKS runs the post-upgrade checks, including a
                    // stage changed through setStage.
                    if (stage == Stage.PRECHECKS) {
                        checkList = dbUpgradeInspector.runPreUpgradeChecks();
                    } else {
                        checkList = dbUpgradeInspector.runPostUpgradeChecks();
                    }
                } catch (InterruptedException e) {
                    logger.info(lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                    gossipWorker.interrupt();
                } catch (Exception e) {
                    logger.error(lang.entxt("ERROR_CHECKS"), e);
                    gossipWorker.interrupt();
                }
            }
        };
        dbUpgradeInspector.reporterInit();
        actionWorker.start();
    }

    private void createPfiles() throws AutoUpgException {
        try {
            pFileActions.createPFiles();
            pFileActions.removeHiddenParameters();
        } catch (IOException e) {
            logger.error(lang.entxt("CREATE_PFILE_FAILED"), e, lang.txt("CREATE_PFILE_FAILED"));
            // The IOException is logged, then replaced by an AutoUpgException with code ERROR1318.
            // Hidden parameters are removed only if the pfiles were created.
            throw new AutoUpgException(Constants.ERROR1318);
        }
    }

    DBUpgradeInspector initializeDBUI() {
        updateMessage("Loading DB info");
        // The job's progress record is looked up by database name and passed into the inspector.
        JobProgress jobProgress = ManageStatus.getInstance().getManageProgress().getProgress().getJob(uc.getDbName());
        dbUpgradeInspector = DBUIBuilder.newInstance(uc, logger)
                .autoupgradeMode()
                .stage(stage)
                .jobProgress(jobProgress)
                .tempDir(uc.path(Directories.TEMP_DIR.name()))
                .before(pFileActions.getBeforeUpgPFile())
                .during(pFileActions.getDuringUpgPFile())
                .after(pFileActions.getAfterUpgPFile())
                .logsBase(getStageDirectory(stage))
                .create();
        return dbUpgradeInspector;
    }

    void notifyProgress() {
        JobProgress jobProgress = ManageStatus.getInstance().getManageProgress().getProgress().getJob(uc.getDbName());
        // PRECHECKS records check stage 0; every other stage records 2.
        if (stage == Stage.PRECHECKS) {
            jobProgress.setDBCheckStage(0);
        } else {
            jobProgress.setDBCheckStage(2);
        }
        jobProgress.setCurrentStage(stage.name());
    }

    /**
     * Each of the four check and fixup stages maps to its own directory. Any other stage falls out
     * of the switch and throws IllegalArgumentException.
     */
    String getStageDirectory(Stage stage) {
        switch (stage) {
            case PRECHECKS:
                return uc.path(Directories.PRECHECKS_DIR.name());
            case PREFIXUPS:
                return uc.path(Directories.PREFIXUPS_DIR.name());
            case POSTCHECKS:
                return uc.path(Directories.POSTCHECKS_DIR.name());
            case POSTFIXUPS:
                return uc.path(Directories.POSTFIXUPS_DIR.name());
        }
        throw new IllegalArgumentException(stage.name());
    }

    void generateReports(ReportAssistant assistant) throws AutoUpgException {
        assistant.createReports();
        // Only the first checklist path is kept; later calls create reports but leave the stored
        // path unchanged.
        if (!jobContextContainsKey(Parameters.CHECKLIST.val())) {
            logger.info(lang.entxt("AUC_1", assistant.getCheckListFile()));
            addJobContext(Parameters.CHECKLIST.val(), assistant.getCheckListFile());
        }
    }

    void scanResults(BlockingQueue<String> queue) {
        List<ResultGear> execErrorsCheck = dbUpgradeInspector.getChecksWithRuntimeErrors();
        for (ResultGear result : execErrorsCheck) {
            if (result.isExecutionError()) {
                // The message has the form "checkerror@@<stage
                // name>@@<check>@@<container>@@<error>". offer returns at once instead of waiting
                // for queue space.
                String message = "checkerror@@" + getJob().getStageName() + "@@" + result.getCheckName() + "@@"
                        + result.getConName() + "@@" + result.getErrorMessage();
                queue.offer(message);
                executionWithErrors = true;
            }
        }
    }

    String getPreCheckBlockers(Map<String, List<CheckResult>> checklist) {
        StringBuilder blockers = new StringBuilder();
        // Returns an empty string in ANALYZE mode or once the job is past PREFIXUPS.
        if (AutoUpgMain.settings.getDepMode() == DeployMode.ANALYZE
                || getJob().getStage().getVal() > Stage.PREFIXUPS.getVal()) {
            return "";
        }
        for (String conName : checklist.keySet()) {
            for (CheckResult result : checklist.get(conName)) {
                // Only ERROR-severity results from PRECHECKS count. A fixable one counts only
                // while the job is in PREFIXUPS. One allowed into the next stage counts only in
                // DEPLOY mode. Example: a fixable ERROR seen while the job is in PRECHECKS is
                // skipped.
                if (!result.getSeverity().equals(Check.Severity.ERROR)
                        || result.getStage() != Stage.PRECHECKS) {
                    continue;
                }
                if (result.isFixable() && getJob().getStage() != Stage.PREFIXUPS) {
                    continue;
                }
                if (result.isAllowNextStage() && AutoUpgMain.settings.getDepMode() != DeployMode.DEPLOY) {
                    continue;
                }
                // Each blocker starts on a new line, so for DB1 with check X the text is a newline
                // followed by "DB1 X".
                blockers.append(Constants.NEW_LINE).append(uc.getDbName()).append(" ").append(result.getCheckName());
            }
        }
        return blockers.toString();
    }

    boolean isExecutionWithErrors() {
        return executionWithErrors;
    }

    /**
     * Status becomes 1 when failedList returns text. Otherwise every non-fixable ERROR in
     * checkList sets status 1 and gets its own JSON entry. One summary entry, success or failure,
     * is then written. JSON write errors are logged and do not stop the method.
     */
    void setCheckStatus() {
        ManageStatus manageStatus = ManageStatus.getInstance();
        String dbName = uc.getDbName().toLowerCase();
        int status = 0;
        String logFile = getJobContext(Parameters.CHECKLIST.val());
        // Uses the inspector's logs base, so initialSetup must have run first.
        String failedChecks = dbUpgradeInspector.getLogsBase() + Constants.FILE_SEP;
        if (stage == Stage.PRECHECKS) {
            failedChecks += "failed_prechecks.log";
        } else {
            failedChecks += "failed_postchecks.log";
        }
        String failedChecksList = failedList(failedChecks, execStatus, msgLoc);
        if (failedChecksList != null) {
            status = 1;
        } else {
            failedChecksList = "";
        }
        // The path is missing when generateReports has not run, and NONE is shown in its place.
        if (logFile == null) {
            logFile = lang.txt("NONE");
        }
        // The status is checked only before the loop. Once a failure is found, every remaining
        // non-fixable error still gets its own entry.
        if ((checkList != null) && (status == 0)) {
            for (String key : checkList.keySet()) {
                for (CheckResult cr : checkList.get(key)) {
                    boolean isFixable = cr.isFixable();
                    Check.Severity severity = cr.getSeverity();
                    if (!isFixable && severity == Check.Severity.ERROR) {
                        status = 1;
                        try {
                            manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status,
                                    moduleLoc + " [" + cr.getCheckName() + "]", cr.getRule().getText(),
                                    cr.getAction().getText(), cr.getBrokenRule().getText(), false, lang.txt("NONE"));
                        } catch (UpgException e) {
                            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
                            msgLoc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
                            logger.warn(msgeng, e, msgLoc);
                        }
                    }
                }
            }
        }
        try {
            if (status == 0) {
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status, null,
                        lang.txt("DBCHK_REASON", lang.txt("SUCCEEDED"), "[" + logFile + "]"), lang.txt("NONE"),
                        lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));
            } else {
                // The failed-checks text follows the bracketed log path directly, with no
                // separator added here.
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), status, null,
                        lang.txt("DBCHK_REASON", lang.txt("FAILED"), "[" + logFile + "]" + failedChecksList),
                        lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false, lang.txt("NONE"));
            }
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
        }
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

}
