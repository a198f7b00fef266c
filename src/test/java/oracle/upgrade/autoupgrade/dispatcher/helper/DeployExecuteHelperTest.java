/*
 * Sets the static AutoUpgMain settings, jobs monitor and jobs table, then runs
 * DeployExecuteHelper.executeStages. Every stage method of ExecutionWrapper and the helper's
 * dbOpenForUpgrade are overridden to append a name to ran, so each call yields the order in which
 * stages ran. Three calls differ in the stage the job stands at and in the queue given. The static
 * state outlives the test, so it is reset after each one.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.boot.StandInRun;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stages of a deploy job run in their order from the stage the job stands at; the database
 * is restarted in upgrade mode right after a DBUPGRADE that ran. The stages themselves are only
 * recorded; the RAC probe at the start asks the stand-in.
 */
class DeployExecuteHelperTest {

    /**
     * One job number serves as the jobs table key and as the job id given to the wrapper and the
     * helper.
     */
    private static final int JOB = 900;

    /**
     * The factory gives a folder path without '-', which the custom environment value built by
     * orcl() needs.
     */
    @TempDir(factory = StandInRun.TempDirs.class)
    Path dir;

    private final List<String> ran = new ArrayList<>();

    /**
     * These statics are shared by the whole JVM; left set, they would reach other tests.
     */
    @AfterEach
    void forgetTheJob() {
        AutoUpgMain.jobsTable.remove(JOB);
        AutoUpgMain.jobsMonitor = null;
        AutoUpgMain.settings = null;
    }

    @Test
    void runsTheStagesInOrderFromWhereTheJobStands() throws Exception {
        UpgradeConfig uc = new StandInRun(dir).orcl();
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dir.toString());
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("job.log").create();
        // The state file and configuration folder point into the temporary folder, so job state
        // written during the run stays there.
        AutoUpgMain.settings = new SettingsBuilder().setUpgLogger(logger).setAutoUpgLogs(dir.toString())
                .setDepMode(DeployMode.DEPLOY).setDbs(Arrays.asList(uc)).setConfigFilesBase(dir.toString())
                .setStateFile(dir.resolve("jobs_table.dat").toString()).create();
        AutoUpgMain.jobsMonitor = new JobsMonitor(AutoUpgMain.settings);
        // The two queues differ only in GRP between PRECHECKS and PREFIXUPS.
        List<Stage> noRestoration = Arrays.asList(Stage.PREUPGRADE, Stage.PRECHECKS, Stage.PREFIXUPS, Stage.DRAIN,
                Stage.DBUPGRADE, Stage.POSTCHECKS, Stage.POSTFIXUPS, Stage.POSTUPGRADE);
        List<Stage> restoration = Arrays.asList(Stage.PREUPGRADE, Stage.PRECHECKS, Stage.GRP, Stage.PREFIXUPS,
                Stage.DRAIN, Stage.DBUPGRADE, Stage.POSTCHECKS, Stage.POSTFIXUPS, Stage.POSTUPGRADE);

        // SETUP is not in the queue, so every queued stage runs from the first. RESTART follows
        // DBUPGRADE because the helper calls dbOpenForUpgrade after it.
        assertEquals(Arrays.asList("PREUPGRADE", "PRECHECKS", "PREFIXUPS", "DRAIN", "DBUPGRADE", "RESTART",
                "POSTCHECKS", "POSTFIXUPS", "POSTUPGRADE"), execute(uc, logger, Stage.SETUP, noRestoration));
        // At GRP, the stages queued before it, PREUPGRADE and PRECHECKS, are skipped and GRP
        // itself runs again.
        assertEquals(Arrays.asList("GRP", "PREFIXUPS", "DRAIN", "DBUPGRADE", "RESTART", "POSTCHECKS", "POSTFIXUPS",
                "POSTUPGRADE"), execute(uc, logger, Stage.GRP, restoration));
        // Starting at POSTCHECKS, DBUPGRADE does not run, so no RESTART is recorded: the restart
        // follows only a DBUPGRADE that ran.
        assertEquals(Arrays.asList("POSTCHECKS", "POSTFIXUPS", "POSTUPGRADE"),
                execute(uc, logger, Stage.POSTCHECKS, restoration));
    }

    /** The stages run for a job stopped at the given stage, with the given queue. */
    private List<String> execute(UpgradeConfig uc, UpgLogger logger, Stage at, List<Stage> stages) throws Exception {
        // Cleared so each call records only its own stages. The copy returned at the end keeps
        // each result apart from the next call's clear.
        ran.clear();
        Job job = new Job(JOB, uc.getDbName());
        // The job is set up as stopped with an error at the given stage, the state a job is
        // resumed from.
        job.setStage(at);
        job.setOperation(Operation.STOPPED);
        job.setStatus(Status.ERROR);
        AutoUpgMain.jobsTable.put(JOB, job);
        // A fresh LinkedList of stage names is built for each call from the given stages.
        LinkedList<String> queue = stages.stream().map(Stage::name).collect(Collectors.toCollection(LinkedList::new));
        // executeDbChecks and executeFixups receive the stage, so PRECHECKS and POSTCHECKS, and
        // PREFIXUPS and POSTFIXUPS, are recorded by the stage's own name.
        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, JOB, null, null) {
            @Override
            public void executePreupgrade() {
                ran.add("PREUPGRADE");
            }

            @Override
            public void executeDbChecks(Stage stage) {
                ran.add(stage.name());
            }

            @Override
            public void executeGRP() {
                ran.add("GRP");
            }

            @Override
            public void executeFixups(Stage stage) {
                ran.add(stage.name());
            }

            @Override
            public void executeDrain() {
                ran.add("DRAIN");
            }

            @Override
            public void executeDbUpgrade() {
                ran.add("DBUPGRADE");
            }

            @Override
            public void executePostUpgrade() {
                ran.add("POSTUPGRADE");
            }
        };
        // dbOpenForUpgrade is package-private, and this test shares the helper's package, so it
        // can be overridden to record RESTART instead of restarting the database.
        new DeployExecuteHelper(uc, JOB, logger, queue, wrapper) {
            @Override
            void dbOpenForUpgrade() {
                ran.add("RESTART");
            }
        }.executeStages();
        return new ArrayList<>(ran);
    }
}
