/*
 * Runs the pre-upgrade stage for one job. newInstance sets the job id and builds a stage logger
 * that appends to preupgrade.log in the PREUPGRADE directory and shares the job logger's local and
 * incident loggers. runPreActions makes sure that directory exists, then runs the configured
 * before action through ActionsExecutor if one is defined. Each outcome goes to the JSON status
 * through updateStatus and to the job's PREUPGRADE stage progress through updateProgress. Failures
 * throw AutoUpgException with ERROR1900 or ERROR1901, and the finally block logs END and stops the
 * stage logger on every path.
 */
package oracle.upgrade.autoupgrade.preupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePreUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Pre-upgrade actions contains the actions that are to be performed before the actual auto upgrade task
 * In the pre-upgrade stage, the following actions will be performed.
 *
 * <ul>
 * <li># Creates the PREUPGRADE directory in the job directory where the pre-upgrade output will be stored.</li>
 * <li># Runs the user-defined before action, if one is defined.</li>
 * </ul>
 */
public class AutoUpgPreActions extends BackBone {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    /**
     * Stage logger for preupgrade.log; jobLogger only receives the START and END markers and the
     * directory error.
     */
    private final UpgLogger logger;

    /**
     * Private; instances are obtained through newInstance.
     */
    private AutoUpgPreActions(UpgradeConfig uc, UpgLogger jobLogger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;

        this.logger = new UpgLoggerBuilder(
                uc.path(Directories.PREUPGRADE_DIR.name())).
                newAppender("preupgrade.log").
                shareLocalLoggers(jobLogger).
                shareIncidentLoggers(jobLogger).
                create();
    }

    /**
     * New instance
     *
     * @param uc        - Upgrade Config
     * @param logger    - UpgLogger
     * @param jobId     - Job Id
     * @return AutoUpgPreActions
     */
    public static AutoUpgPreActions newInstance(UpgradeConfig uc, UpgLogger logger, int jobId) {
        return new AutoUpgPreActions(uc, logger, jobId);
    }

    /**
     * Run preaction
     *
     * @throws AutoUpgException that can be thrown
     */
    public void runPreActions() throws AutoUpgException {
        try {
            jobLogger.info(lang.entxt("START"));
            // Progress starts at 0 with an empty message; every exit below sets it to 1.
            updateProgress(0, "");

            File file = new File(uc.path(Directories.PREUPGRADE_DIR.name()));
            // Checking exists first means an already present directory is not an error; mkdirs
            // returns false only when creation fails.
            if (!file.exists() && !file.mkdirs()) {
                String errMsg = lang.txt("CANNOT_CREATE_PREUPGRADE_DIR", Directories.PREUPGRADE_DIR.name(), Constants.ERROR1900);
                jobLogger.error(errMsg);
                // Marked as an execution error with action MANUAL; updateStatus swallows write
                // failures, so the throw below still happens.
                updateStatus(getJob().getDbname(), getJob().getStageName(), 1, lang.txt("NONE"), lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true, errMsg);
                updateProgress(1, errMsg);
                throw new AutoUpgException(Constants.ERROR1900);
            }

            //user-defined before action
            if (uc.getBeforeAction().isUndefined()) {
                // An undefined before action is not an error and the stage goes on to report
                // success.
                logger.info("No preupgrade user action defined");
            } else {
                logger.info("Executing before upgrade user-defined action " +
                        uc.getBeforeAction().getScript() + " critical " + uc.getBeforeAction().isCritical());
                try {
                    // Only IllegalStateException from the before action becomes ERROR1901; any
                    // other exception propagates without a status update, though the finally block
                    // still runs.
                    ActionsExecutor.runBeforeAction(uc, logger);
                } catch (IllegalStateException e) {
                    updateStatus(getJob().getDbname(), getJob().getStageName(),
                            1, lang.txt("NONE"), lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), true,
                            new AutoUpgException(Constants.ERROR1901).getMessage());
                    updateProgress(1, new AutoUpgException(Constants.ERROR1901).getMessage());
                    throw new AutoUpgException(Constants.ERROR1901);
                }
            }

            // Success: code 0, empty cause, reason, action and info, and no execution error.
            updateStatus(getJob().getDbname(), getJob().getStageName(), 0, "", "", "", "", false, lang.txt("NONE"));
            updateProgress(1, "");
        } finally {
            // Runs on success and on both error paths, so END is always logged and the stage
            // logger stopped.
            jobLogger.info(lang.entxt("END"));
            logger.stopStageLogger();
        }
    }

    /**
     * Sets the job's current stage to PREUPGRADE and then updates that stage's progress; missing
     * job progress is logged as a warning, and missing stage progress is skipped without a
     * message.
     */
    private void updateProgress(int status, String message) throws AutoUpgException {
        ManageProgress manageProgress = ManageProgress.getInstance();
        AutoJobProgress progress = (AutoJobProgress) manageProgress.getProgress().getJob(uc.getDbName());

        if (progress != null) {
            progress.setCurrentStage(Stage.PREUPGRADE.name());
            StagePreUpgradeProgress preUpgradeProgress = (StagePreUpgradeProgress)progress.getStageProgress(Stage.PREUPGRADE.name());
            if(preUpgradeProgress != null){
                preUpgradeProgress.update(status, message);
            }
        } else {
            String errMsg = lang.txt("PROGRESS_IS_NULL");
            logger.warn(errMsg);
        }
    }

    /**
     * Wraps writeJsonStatus so that an UpgException while writing the status file is logged as a
     * warning and does not abort the stage.
     */
    private void updateStatus(String dbName, String moduleName, int status, String cause, String reason,
                              String action, String info,
                              boolean isExecutionError, String errorMsg) {
        try {
            ManageStatus.getInstance().writeJsonStatus(dbName, moduleName, status, cause, reason,
                    action, info, isExecutionError, errorMsg);
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgLoc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgLoc);
        }
    }
}
