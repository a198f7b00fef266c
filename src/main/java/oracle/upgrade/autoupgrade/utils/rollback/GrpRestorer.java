/*
 * Restores a source database from the guaranteed restore point this tool names after the database,
 * running as a Runnable job. run delegates to restoreGrp, which walks numbered phases in a fixed
 * order: check the job state, shut down target and source, on Windows swap services, mount the
 * source, confirm the restore point, flash back, open with resetlogs, then open normally. Each
 * phase that fails sets the paired English and localized messages in msgeng and msgloc and throws,
 * and run turns that into a FAILED entry in the shared work queue. Progress is reported both
 * through the inherited stage, operation and status updates and through that queue.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class GrpRestorer extends BackBone implements Runnable {

    private final Language lang;
    private final Job job;
    private final UpgradeConfig uc;
    private final int jobId;
    private final UpgLogger logger;
    /**
     * Shared with the creator of this object, so each state written by updateRestoreQ is seen
     * through the same map under jobId.
     */
    private final Map<Integer, TaskState> workQueue;
    private final Database dbSource;
    private final Database dbTarget;
    /**
     * English text for the log; it is set just before each failing phase throws, and run reads it
     * together with msgloc.
     */
    private String msgeng = null;
    /**
     * Localized text shown in the job details; some failure paths leave it null, so run writes
     * details only when it is set.
     */
    private String msgloc = null;
    private final String grpName;
    private final String beforeUpgPFile;

    public GrpRestorer(UpgradeConfig uc, int jobId, Map<Integer, TaskState> workQueue, UpgLogger logger) {
        this.lang = Language.getInstance();
        setJobId(jobId);
        this.uc = uc;
        this.job = getJob();
        this.jobId = jobId;
        this.logger = logger;
        this.workQueue = workQueue;
        // The restore point name is a fixed prefix followed by the database name, and
        // reviewGRPStatus counts restore points with exactly this name.
        this.grpName = "AUTOUPGRADE_221145114461854_" + uc.getDbName();
        // Builds the parameter file path used for mount and open, for example SID orcl gives the
        // TEMP_DIR path, a separator, the BEFORE_UPGRADE prefix, then orcl.ora.
        this.beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + File.separator + PFileScope.BEFORE_UPGRADE.getFileNamePrefix() + uc.getSID() + ".ora";
        this.dbSource = Database.useSource(logger, uc, Stage.GRP.name());
        this.dbTarget = Database.useTarget(logger, uc, Stage.GRP.name());
    }

    /**
     * Restore the source database to its original state using its guaranteed
     * restore point (GRP), without using a backup.
     */
    @Override
    public void run() {
        logger.info(lang.entxt("REST_START", jobId, uc.getDbName()),
                lang.txt("REST_START", jobId, uc.getDbName()));
        try {
            this.restoreGrp();
        } catch (AutoUpgException autx) {
            // Only failures raised by restoreGrp reach this branch, so the messages set by the
            // failing phase are logged and shown here.
            if (msgloc != null) {
                updateDetails(msgloc);
            }
            if (msgeng != null) {
                logger.error(msgeng, msgloc);
            }
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        } catch (Exception ex) {
            logger.info(lang.entxt("REST_UNEXPECTED_EXCEPTION", ex.getMessage()), ex);
            updateRestoreQ(TaskState.FAILED);
            updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
        }
    }

    private void restoreGrp() throws AutoUpgException {
        logger.info(lang.entxt("REST_PREPARING", jobId));
        // Refuses to start unless the job has reached the restore point stage and is stopped, so a
        // restore never runs alongside an active job.
        final boolean jobStatus = verifyJobStatus(job);
        if (!jobStatus) {
            msgeng = lang.entxt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_VERIFY_ERR", " ", " ");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        updateRestoreQ(TaskState.PREPARING);
        this.updateStage(Stage.GRPRESTORE);
        this.updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("REST_PREPARING_MSG", jobId));
        this.updateDetails(lang.txt("REST_PREPARING", jobId));
        logger.info(lang.entxt("REST_DB_STATUS_MSG", jobId, uc.getDbName()));
        // Both statuses are read up front and then updated locally as phases succeed, so later
        // phases decide from these variables rather than querying again.
        DBStatus targetStatus = dbTarget.getDbStatus();
        logger.info(lang.entxt("REST_TARGET_STATUS", targetStatus, uc.getDbName(), jobId));
        DBStatus sourceStatus = dbSource.getDbStatus();
        logger.info(lang.entxt("REST_SOURCE_STATUS", sourceStatus, uc.getDbName(), jobId));
        /**
         * When restoring on Windows, it is ok if target is not down. So we
         * treat the target as closed and go on, on Windows
         */
        if (!Constants.IS_WINDOWS) {
            logger.info(lang.entxt("REST_DB_INV_STATE_CHECK", jobId, uc.getDbName()));
            // Fails only when neither database is CLOSED; for example, source OPEN and target
            // CLOSED passes, while both OPEN fails. Only msgeng is set here, so no localized
            // details are written.
            if (sourceStatus != DBStatus.CLOSED && targetStatus != DBStatus.CLOSED) {
                msgeng = lang.entxt("REST_DB_INV_STATE", jobId, uc.getDbName());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        } else {
            targetStatus = DBStatus.CLOSED;
        }
        this.updateRestoreQ(TaskState.IN_PROGRESS);
        /**
         * First shutdown target. No need to keep it open anymore after this point.
         */
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 1), lang.txt("REST_PHASE_1", " ", " "));
        logger.info(lang.entxt("REST_PHASE_1", jobId, "[" + uc.getDbName() + "]"));
        // A target that was already CLOSED, or forced to CLOSED on Windows, skips the shutdown
        // entirely.
        if (targetStatus != DBStatus.CLOSED) {
            if (!shutdownThisDB(dbTarget)) {
                msgeng = lang.entxt("REST_PHASE_1_ERR", jobId, "[" + uc.getDbName() + "]");
                msgloc = lang.txt("REST_PHASE_1_ERR", " ", " ");
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }
        // From here on the target counts as down, whether it was shut down now or was already
        // closed.
        targetStatus = DBStatus.CLOSED;
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 2), lang.txt("REST_PHASE_2", " ", " "));
        logger.info(lang.entxt("REST_PHASE_2", jobId, "[" + uc.getDbName() + "]"));
        /**
         * Now shutdown source, if it is open.
         */
        if (sourceStatus != DBStatus.CLOSED && sourceStatus != DBStatus.MOUNTED) {
            if (!shutdownThisDB(dbSource)) {
                msgeng = lang.entxt("REST_PHASE_2_ERR", jobId, "[" + uc.getDbName() + "]");
                msgloc = lang.txt("REST_PHASE_2_ERR", " ", " ");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            sourceStatus = DBStatus.CLOSED;
        }

        // Only on Windows, the target service is deleted before the source service is started, and
        // either failure aborts with the same phase 3 messages.
        if (Constants.IS_WINDOWS) {
            /**
             * Delete target service (if it exists) *
             */
            this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 3), lang.txt("REST_PHASE_3", " ", " "));
            logger.info(lang.entxt("REST_PHASE_3", jobId, "[" + uc.getDbName() + "]"));
            WindowsServiceRestorer winRestore = new WindowsServiceRestorer(uc, logger, jobId);
            if (!winRestore.deleteTargetService()) {
                msgeng = lang.entxt("REST_PHASE_3_ERR");
                msgloc = lang.txt("REST_PHASE_3_ERR", " ", " ");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            /**
             * Now start source service.
             */
            if (!winRestore.startSourceService()) {
                msgeng = lang.entxt("REST_PHASE_3_ERR");
                msgloc = lang.txt("REST_PHASE_3_ERR", " ", " ");
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }

        /**
         * Now mount source, unless it is already mounted. We will restore using
         * flashback.
         */
        if (sourceStatus != DBStatus.MOUNTED) {
            this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 4), lang.txt("REST_PHASE_4A", " ", " "));
            logger.info(lang.entxt("REST_PHASE_4A", jobId, "[" + uc.getDbName() + "]"));
            if (!mountDatabase(dbSource)) {
                msgeng = lang.entxt("REST_PHASE_4A_ERR");
                msgloc = lang.txt("REST_PHASE_4A_ERR", " ", " ");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            sourceStatus = DBStatus.MOUNTED;
        }

        /**
         * Now review guaranteed restore points.
         */
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 4), lang.txt("REST_PHASE_4", " ", " "));
        logger.info(lang.entxt("REST_PHASE_4", jobId, "[" + uc.getDbName() + "]"));
        // The count must be exactly one; zero, several, or an unreadable count all stop the
        // restore before any flashback is attempted.
        if (!reviewGRPStatus()) {
            msgeng = lang.entxt("REST_PHASE_4_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_4_ERR", " ", " ");
            throw new AutoUpgException(Constants.ERROR2002);
        }

        /**
         * Now do flashback *
         */
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 5), lang.txt("REST_PHASE_5", " ", " "));
        logger.info(lang.entxt("REST_PHASE_5", jobId, "[" + uc.getDbName() + "]"));
        if (!flashbackDB()) {
            msgeng = lang.entxt("REST_PHASE_5_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_5_ERR", " ", " ");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 5), lang.txt("REST_PHASE_5B", " ", " "));
        // Resetlogs runs immediately after the flashback on the mounted source, so the flashback
        // phase and this step are reported as phase 5.
        if (!openDatabaseResetLogs()) {
            msgeng = lang.entxt("REST_PHASE_5B_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_5B_ERR", " ", " ");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        sourceStatus = DBStatus.OPEN;

        /**
         * Now that source is recovered with flashback, just open it.
         */
        this.updateMessageAndDetails(lang.txt("REST_PHASE_MSG", 6), lang.txt("REST_PHASE_6", " ", " "));
        logger.info(lang.entxt("REST_PHASE_6", jobId, "[" + uc.getDbName() + "]"));
        if (!openDatabase(dbSource)) {
            msgeng = lang.entxt("REST_PHASE_6_ERR", jobId, "[" + uc.getDbName() + "]");
            msgloc = lang.txt("REST_PHASE_6_ERR", " ", " ");
            throw new AutoUpgException(Constants.ERROR2002);
        }

        /**
         * Deem as done, no job running
         */
        this.resetJobEndTime();
        this.updateStage(Stage.SETUP);
        this.updateMessageAndDetails(lang.txt("REST_FINISHED_MSG"), lang.txt("REST_FINISHED", " ", " "));
        this.updateOperationAndStatus(Operation.STOPPED, Status.FINISHED);
        this.updateRestoreQ(TaskState.FINISHED);
        logger.info(lang.entxt("REST_FINISHED", jobId, "[" + uc.getDbName() + "]"));
    }

    private boolean verifyJobStatus(Job job) {
        // Passes if the stage is GRPRESTORE or at or after GRP in getVal() order, and the
        // operation is STOPPED.
        boolean stageOK = job.getStage() == Stage.GRPRESTORE || job.getStage().getVal() >= Stage.GRP.getVal();
        boolean operationOK = job.getOperation() == Operation.STOPPED;
        return stageOK && operationOK;
    }

    /**
     * Returns true when the shutdown succeeds or when it throws but the database still reports
     * CLOSED; it returns false only when the error leaves the database in any other state.
     */
    private boolean shutdownThisDB(Database db) {
        try {
            logger.info(lang.entxt("REST_SHUTDOWN", jobId, uc.getDbName()));
            db.shutDownDatabase();
        } catch (AutoUpgException ex) {
            DBStatus dbStatus = db.getDbStatus();
            if (dbStatus != DBStatus.CLOSED) {
                logger.error(lang.entxt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId), ex);
                // The failure is also printed to standard error, in the local language, in
                // addition to the logged English text with the exception.
                System.err.println(lang.txt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId));
                return false;
            } else {
                logger.warn(lang.entxt("REST_SHUTDOWN_CON_ERR", uc.getDbName(), jobId), ex);
            }
        }
        return true;
    }

    private boolean mountDatabase(Database db) {
        logger.info(lang.entxt("REST_STARTUP_MOUNT", jobId, uc.getDbName()));
        // Success needs both a zero return code from the startup mount call and a MOUNTED status
        // read back afterwards.
        boolean mountOK = db.dbStartupMount(beforeUpgPFile) == 0;
        if (mountOK) {
            mountOK = db.getDbStatus() == DBStatus.MOUNTED;
        }
        return mountOK;
    }

    /**
     * Verifies that exactly one guaranteed restore point of this job exists.
     *
     * @return true if the restore point was found
     */
    private boolean reviewGRPStatus() {
        logger.info(lang.entxt("REST_GRP", jobId, uc.getDbName()));
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // Single quotes in the name are doubled so that the name stays one string literal in the
        // query.
        final String query = "select count(*) from v$restore_point where name ='" + grpName.replace("'", "''") + "';";
        final String grpCountStr = sql.simpleQueryNoError(query);
        logger.info(lang.entxt("REST_GRP_QUERY", grpCountStr, jobId, uc.getDbName()));
        /**
         * if null, count cannot be determined so assume there is none, and do
         * not allow recovery. */
        int grpCount;
        if (grpCountStr != null) {
            // A non-numeric result throws NumberFormatException, which is not caught here and ends
            // up in run's generic exception branch.
            grpCount = Integer.parseInt(grpCountStr);
        } else {
            logger.error(lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()));
            grpCount = 0;
        }
        return grpCount == 1;
    }

    private boolean flashbackDB() {
        // For a CDB the flashback is issued against CDB$ROOT; otherwise the container argument is
        // null.
        Grp grp = new Grp(uc, logger, jobId, true);
        try {
            logger.info(lang.entxt("REST_ACTION", jobId, uc.getDbName()));
            grp.restoreGRP(uc.isCdb() ? "CDB$ROOT" : null);
            return true;
        } catch (AutoUpgException ex) {
            logger.error(lang.entxt("REST_ACTION_ERR", jobId, uc.getDbName()), ex);
        }
        return false;
    }

    /**
     * Opens the flashed-back source with resetlogs through a SQL session, in CDB$ROOT for a CDB,
     * and reports any SQLException as false.
     */
    private boolean openDatabaseResetLogs() {
        String openDBSql = "alter database open resetlogs;";
        try {
            ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
            sql.quickSQL(uc.isCdb() ? "CDB$ROOT" : null, openDBSql);
            logger.info(lang.entxt("REST_OPEN_RESET", jobId, uc.getDbName()));
            return true;
        } catch (SQLException ex) {
            logger.error(lang.entxt("REST_OPEN_RESET_ERR", jobId, uc.getDbName()), ex);
            return false;
        }
    }

    private boolean openDatabase(Database db) {
        logger.info(lang.entxt("REST_OPEN", jobId, uc.getDbName()));
        logger.info(lang.entxt("REST_OPEN_START", jobId, uc.getDbName()));
        // Like mountDatabase, success needs both a zero return code and an OPEN status read back
        // afterwards.
        boolean openOK = db.dbOpenNormal(beforeUpgPFile) == 0;
        if (openOK) {
            openOK = db.getDbStatus() == DBStatus.OPEN;
        }
        if (openOK) {
            logger.info(lang.entxt("REST_OPEN_DONE", jobId, uc.getDbName()));
        }
        return openOK;
    }

    /**
     * Each call overwrites the previous state for jobId, so the map only holds the latest one, for
     * example PREPARING, then IN_PROGRESS, then FINISHED or FAILED.
     */
    private void updateRestoreQ(TaskState taskState) {
        logger.info(lang.entxt("REST_Q_UPDATE", jobId, taskState));
        workQueue.put(jobId, taskState);
    }
}
