package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <h2>Validates user job control commands.</h2>
 * <h3>supported commands</h3>
 * <ul>
 *     <li>{@link oracle.upgrade.autoupgrade.console.cmds.Resume} : to resume a job at specific jobID</li>
 *     <li>{@link oracle.upgrade.autoupgrade.console.cmds.Abort} : to Abort a job at specific jobID</li>
 *     <li>{@link oracle.upgrade.autoupgrade.console.cmds.Restore} : to restore a job at specific jobID</li>
 * </ul>
 */
public class JobFlowController {

    //-----------------------------------------------------------
    //       ATTRIBUTES
    //-----------------------------------------------------------
    /** Class language holder */
    private final Language lang = Language.getInstance();
    /** User command to operate on the job */
    private final Cmd cmd;
    /**
     * Report logger, used for final reporting.
     */
    private final UpgLogger logger;
    /**
     * job object associated with the command.
     */
    private final Job job;
    /**
     * the jobID the command targets.
     */
    private final int jobId;
    /**
     * Contains the resulting message from the command.
     */
    private String syncMsg = null;
    /**
     * Contains the resulting message from the command at specific locale.
     */
    private String syncMsgloc = null;
    /**
     * Contains the resulting error message.
     */
    private String errorMsg = null;
    /**
     * Contains the resulting error message at specific locale.
     */
    private String errorMsgLoc = null;
    //-----------------------------------------------------------
    //       METHODS
    //-----------------------------------------------------------

    /**
     * Constructor
     *
     * @param jobId  int, to retrieve the associated {@link Job} object.
     * @param logger {@link UpgLogger}.
     * @param cmd    {@link Cmd}.
     */
    public JobFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        this.jobId = jobId;
        // Null when the id is unknown. Every analyze method reports that as an error before
        // touching the job.
        this.job = AutoUpgMain.jobsTable.get(jobId);
        this.logger = logger;
        this.cmd = cmd;
    }

    /**
     * Analyze  the commands flow and fill the resulted message attributes
     */
    public void analyzeCommand() {
        // Commands other than Abort, Restore and Resume leave all messages null, so canContinue
        // returns true and nothing is printed.
        if (cmd instanceof Abort) {
            analyzeAbort();
        } else if (cmd instanceof Restore) {
            analyzeRestore();
        } else if (cmd instanceof Resume) {
            analyzeResume();
        }
    }

    /**
     * Checks run in order and the first failure sets the error and returns. An existing abort in
     * any checked state blocks a new one, including FINISHED and FAILED.
     */
    private void analyzeAbort() {

        if (job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", jobId, "abort");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", jobId, "abort");
            logErrorMsg();
            return;
        }
        if (job.getOperation() == Operation.STOPPED) {
            errorMsg = lang.entxt("JF_ALREADY_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_ALREADY_STOPPED", jobId);
            logErrorMsg();
            return;
        }
        // A restore with no entry or a FINISHED entry does not block the abort.
        if (AutoUpgMain.restoreQueue.containsKey(jobId)
                && AutoUpgMain.restoreQueue.get(jobId) != TaskState.FINISHED) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            logErrorMsg();
            return;
        }

        TaskState state = AutoUpgMain.abortQueue.get(jobId);
        if (state != null && (state.equals(TaskState.QUEUED) || state.equals(TaskState.PREPARING)
                || state.equals(TaskState.IN_PROGRESS))) {
            errorMsg = lang.entxt("ABORT_IN_PROGRESS", jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_IN_PROGRESS", jobId, state.name());
            logErrorMsg();
            return;
        }
        if (state != null && state.equals(TaskState.FINISHED)) {
            errorMsg = lang.entxt("ABORT_DONE", jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_DONE", jobId, state.name());
            logErrorMsg();
            return;
        }
        if (state != null && state.equals(TaskState.FAILED)) {
            errorMsg = lang.entxt("ABORT_FAILED", jobId, state.name());
            errorMsgLoc = lang.txt("ABORT_FAILED", jobId, state.name());
            logErrorMsg();
            return;
        }
        // Only a job with no abort entry gets the success message. A state other than the five
        // checked above leaves syncMsg unset while canContinue still returns true.
        if (!AutoUpgMain.abortQueue.containsKey(jobId)) {
            syncMsg = lang.entxt("ABORT_JOB", jobId, job.getDbname());
            syncMsgloc = lang.txt("ABORT_JOB", jobId, job.getDbname());
        }
    }


    /**
     * Allowed only in DEPLOY mode, for an existing, stopped, non-SE job that has restoration
     * configured and is at GRP or a later stage. An abort must be absent or FINISHED, and no
     * restore may be running.
     */
    private void analyzeRestore() {
        // 1. are we in deploy mode?
        if (AutoUpgMain.settings.getDepMode() != DeployMode.DEPLOY) {
            errorMsg = lang.txt("RJ_INV_DEP");
            errorMsgLoc = lang.txt("RJ_INV_DEP");
            logErrorMsg();
            return;
        }

        // 2. restore job is valid
        if (job == null) {
            errorMsg = lang.txt("RJ_JOB_NOT_EXIST", jobId);
            errorMsgLoc = lang.txt("RJ_JOB_NOT_EXIST", jobId);
            logErrorMsg();
            return;
        }

        // 3. job must be stopped
        if (job.getOperation() != Operation.STOPPED) {
            errorMsg = lang.entxt("JF_NOT_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_NOT_STOPPED", jobId);
            logErrorMsg();
            return;
        }

        // 4. if it has an abort task fail if in progress
        if (AutoUpgMain.abortQueue.containsKey(jobId)
                && AutoUpgMain.abortQueue.get(jobId) != TaskState.FINISHED) {
            errorMsg = lang.entxt("JF_BEING_ABORTED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_ABORTED", jobId);
            logErrorMsg();
            return;
        }

        // 5. restore already in progress
        if (Restore.restoreInProgress(job)) {
            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            logErrorMsg();
            return;
        }

        // 6. SE not valid
        UpgradeConfig uc = Objects.requireNonNull(AutoUpgMain.settings.getDbSettings(
                job.getDbname()));

        // The settings lookup above throws NullPointerException when the database has no settings
        // entry.
        if (uc.getDbEdition() == DbEdition.SE) {
            errorMsg = lang.entxt("RJ_JOB_DB_IS_SE", uc.getDbName());
            errorMsgLoc = lang.txt("RJ_JOB_DB_IS_SE", uc.getDbName());
            logErrorMsg();
            return;
        }

        // 7. valid to be configured to restore
        if (!uc.isRestoration()) {
            errorMsg = lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getDbName());
            errorMsgLoc = lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getDbName());
            logErrorMsg();
            return;
        }

        // 8. can't restore before GRP stage
        if (job.getStage().getVal() < Stage.GRP.getVal()) {
            // Stages are compared by numeric value, so any stage ordered before GRP is rejected.
            errorMsg = lang.entxt("JF_WRONG_STAGE", jobId);
            errorMsgLoc = lang.txt("JF_WRONG_STAGE", jobId);
            logErrorMsg();
            return;
        }

        // A valid restore leaves no sync message, so printSyncMsgToConsole prints nothing for it.
        syncMsg = null;
        syncMsgloc = null;
    }

    /**
     * The successful-job check comes before the stopped check, so a finished job reports
     * JOB_FINISHED rather than JF_NOT_STOPPED. A FINISHED abort does not block a resume.
     */
    private void analyzeResume() {

        // 1. job is valid
        if (job == null) {
            errorMsg = lang.entxt("JOB_NOT_EXISTS", jobId, "resume");
            errorMsgLoc = lang.txt("JOB_NOT_EXISTS", jobId, "resume");
            logErrorMsg();
            return;
        }

        // 2. job is successful
        if (JobsMonitor.checkForSuccessfulJob(job)) {
            errorMsg = lang.txt("JOB_FINISHED", jobId, "resume");
            errorMsgLoc = lang.txt("JOB_FINISHED", jobId, "resume");
            logErrorMsg();
            return;
        }

        // 3. job must be stopped
        if (job.getOperation() != Operation.STOPPED) {
            errorMsg = lang.entxt("JF_NOT_STOPPED", jobId);
            errorMsgLoc = lang.txt("JF_NOT_STOPPED", jobId);
            logErrorMsg();
            return;
        }

        // 4. if it has an abort task fail if in progress
        if (AutoUpgMain.abortQueue.containsKey(jobId)
                && AutoUpgMain.abortQueue.get(jobId) != TaskState.FINISHED) {

            errorMsg = lang.entxt("JF_BEING_ABORTED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_ABORTED", jobId);
            logErrorMsg();
            return;
        }

        // 5. restore already in progress
        if (AutoUpgMain.restoreQueue.containsKey(jobId)
                && AutoUpgMain.restoreQueue.get(jobId) != TaskState.FINISHED) {

            errorMsg = lang.entxt("JF_BEING_RESTORED", jobId);
            errorMsgLoc = lang.txt("JF_BEING_RESTORED", jobId);
            logErrorMsg();
            return;
        }

        syncMsg = lang.entxt("RESUME_JOB", jobId, job.getDbname());
        syncMsgloc = lang.txt("RESUME_JOB", jobId, job.getDbname());
    }

    /**
     * Throws NullPointerException for an unknown job id. For the three handled commands that case
     * always sets an error, so call this only when canContinue is true.
     */
    public Job getJob() {
        return Objects.requireNonNull(job);
    }

    private void logErrorMsg() {
        // Every path in this class sets both messages together.
        if (errorMsg != null && errorMsgLoc != null) {
            logger.warn(errorMsg, errorMsgLoc);
        }
    }

    /**
     * if command failed, print the error message.
     */
    public void printErrorMsgToConsole() {
        // Only the localized error is printed, to standard error.
        if (errorMsgLoc != null) {
            System.err.println(errorMsgLoc);
        }
    }

    /**
     * if command succeeds, the user should see an info message.
     */
    public void printSyncMsgToConsole() {
        // Both versions go to the log, but only the English one is printed to standard output.
        if (syncMsg != null) {
            logger.info(syncMsg, syncMsgloc);
            System.out.println(syncMsg);
        }
    }

    /**
     * @return true if the command can proceed.
     */
    public boolean canContinue() {
        // Only errorMsg decides, so a command with no sync message can still continue.
        return (errorMsg == null);
    }
}
