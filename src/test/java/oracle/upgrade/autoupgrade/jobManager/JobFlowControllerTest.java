/*
 * Drives the console's Restore, Resume and Abort commands against a single job, number 100, kept
 * in the static tables of AutoUpgMain, and asserts which of them would go ahead. The job() helper
 * replaces entry 100 on every call, so one test walks the same job through several stage,
 * operation and status combinations, filling and clearing the abort and restore queues between
 * assertions. Settings are static too: setup installs the baseline configuration, and teardown
 * empties the job table, both queues and the settings so no test sees another's state.
 */
package oracle.upgrade.autoupgrade.jobManager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Which jobs the console may restore, resume or abort, as the commands' flow controller decides.
 */
class JobFlowControllerTest {

    @TempDir
    Path dir;

    private UpgLogger logger;

    @BeforeEach
    void deployOfAnEnterpriseDatabaseWithRestoration() {
        // Created before settings() runs because settings() hands this logger to the
        // SettingsBuilder.
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("console.log").debug(false).create();
        // Baseline under which a stopped job can be restored: DEPLOY mode, restoration YES and
        // edition EE; the restore test changes one of these at a time.
        settings(DeployMode.DEPLOY, "YES", DbEdition.EE);
    }

    @AfterEach
    void clear() {
        // These tables are static and outlive a test, so a job or queue entry left by one test
        // would otherwise change the answers in the next.
        AutoUpgMain.jobsTable.clear();
        AutoUpgMain.abortQueue.clear();
        AutoUpgMain.restoreQueue.clear();
        // Reset so nothing inherits the configuration a test left behind, such as the UPGRADE mode
        // the restore test ends with.
        AutoUpgMain.settings = null;
    }

    @Test
    void aStoppedDeployJobPastItsRestorePointMayBeRestored() {
        // Stopped in DBUPGRADE with status ABORTED: restore is allowed, and a FINISHED entry in
        // the abort queue does not block it.
        job(Stage.DBUPGRADE, Operation.STOPPED, Status.ABORTED);
        assertTrue(restorable());
        AutoUpgMain.abortQueue.put(100, TaskState.FINISHED);
        assertTrue(restorable());

        // The stage decides here, not the status: stopped with ERROR, the job is allowed in GRP
        // but refused in PRECHECKS.
        job(Stage.GRP, Operation.STOPPED, Status.ERROR);
        assertTrue(restorable());
        job(Stage.PRECHECKS, Operation.STOPPED, Status.ERROR);
        assertFalse(restorable());
        job(Stage.DBUPGRADE, Operation.EXECUTING, Status.RUNNING);
        assertFalse(restorable());

        job(Stage.DBUPGRADE, Operation.STOPPED, Status.ERROR);
        // An abort or a restore still IN_PROGRESS for job 100 blocks a restore; each queue is
        // cleared right after so the next check sees only its own entry.
        AutoUpgMain.abortQueue.put(100, TaskState.IN_PROGRESS);
        assertFalse(restorable());
        AutoUpgMain.abortQueue.clear();
        AutoUpgMain.restoreQueue.put(100, TaskState.IN_PROGRESS);
        assertFalse(restorable());
        AutoUpgMain.restoreQueue.clear();

        // With the job restorable under the baseline, changing any single setting (restoration NO,
        // edition SE, mode UPGRADE) makes the answer false.
        settings(DeployMode.DEPLOY, "NO", DbEdition.EE);
        assertFalse(restorable());
        settings(DeployMode.DEPLOY, "YES", DbEdition.SE);
        assertFalse(restorable());
        settings(DeployMode.UPGRADE, "YES", DbEdition.EE);
        assertFalse(restorable());
    }

    @Test
    void aStoppedUnfinishedJobWithNoPendingAbortOrRestoreMayBeResumed() {
        // A stopped DBUPGRADE job with a FINISHED abort can resume; once the abort entry is
        // FAILED, or a restore is QUEUED, it cannot.
        job(Stage.DBUPGRADE, Operation.STOPPED, Status.ABORTED);
        AutoUpgMain.abortQueue.put(100, TaskState.FINISHED);
        assertTrue(resumable());
        AutoUpgMain.abortQueue.put(100, TaskState.FAILED);
        assertFalse(resumable());
        AutoUpgMain.abortQueue.clear();
        AutoUpgMain.restoreQueue.put(100, TaskState.QUEUED);
        assertFalse(resumable());
        AutoUpgMain.restoreQueue.clear();

        job(Stage.DBUPGRADE, Operation.EXECUTING, Status.RUNNING);
        assertFalse(resumable());
        // setEndTime acts on the object already stored in the table; with the same stage and
        // operation, status FINISHED is refused while ERROR stays resumable.
        job(Stage.POSTUPGRADE, Operation.STOPPED, Status.FINISHED).setEndTime(LocalDateTime.now());
        assertFalse(resumable());
        job(Stage.POSTUPGRADE, Operation.STOPPED, Status.ERROR).setEndTime(LocalDateTime.now());
        assertTrue(resumable());
    }

    @Test
    void onlyARunningJobMayBeAbortedOnce() {
        // A running PRECHECKS job can be aborted while neither queue holds an entry for it.
        job(Stage.PRECHECKS, Operation.EXECUTING, Status.RUNNING);
        assertTrue(abortable());
        // An abort entry that is IN_PROGRESS or FAILED refuses another abort, and so does a
        // restore IN_PROGRESS.
        AutoUpgMain.abortQueue.put(100, TaskState.IN_PROGRESS);
        assertFalse(abortable());
        AutoUpgMain.abortQueue.put(100, TaskState.FAILED);
        assertFalse(abortable());
        AutoUpgMain.abortQueue.clear();
        AutoUpgMain.restoreQueue.put(100, TaskState.IN_PROGRESS);
        assertFalse(abortable());
        AutoUpgMain.restoreQueue.clear();

        job(Stage.DBUPGRADE, Operation.STOPPED, Status.ERROR);
        assertFalse(abortable());
    }

    /**
     * Installs a one-database Settings; the mode goes to both the builder and the database config
     * so they agree, and restoration and edition are the factors the restore test varies.
     */
    private void settings(DeployMode mode, String restoration, DbEdition edition) {
        AutoUpgMain.settings = new SettingsBuilder().setDepMode(mode).setUpgLogger(logger)
                .setDbs(Collections.singletonList(new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", mode)
                        .isRestoration(restoration).dbEdition(edition).targetCdb("N/A").build()))
                .create();
    }

    /**
     * The job is named ORCL like the database settings() configures, and is returned so a caller
     * can set its end time.
     */
    private static Job job(Stage stage, Operation operation, Status status) {
        Job job = new Job(100, "ORCL");
        job.setStage(stage);
        job.setOperation(operation);
        job.setStatus(status);
        AutoUpgMain.jobsTable.put(100, job);
        return job;
    }

    /**
     * The command line names job 100, the one job() installs; the verdict is the boolean
     * requireConfirmation() returns.
     */
    private boolean restorable() {
        return new Restore("restore -job 100", logger, null, null).requireConfirmation();
    }

    /**
     * Resume gets AutoUpgMain.settings as it stands at call time, so it sees whatever settings()
     * last installed; the verdict is detach().
     */
    private boolean resumable() {
        return new Resume("resume -job 100", null, null, null, AutoUpgMain.settings, logger).detach();
    }

    private boolean abortable() {
        return new Abort("abort -job 100", logger, null).detach();
    }
}
