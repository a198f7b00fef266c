/*
 * Resumes one job named by the console command, taking the job number from the text after the last
 * space. The constructor builds a JobFlowController for that number and runs analyzeCommand at
 * once, so synchronous, execute and detach all read the verdict recorded then. execute clears the
 * job from the abort and restore queues, resets its end time, and schedules a new dispatcher with
 * a logger built for that job. detach is true only when the controller allows the job to continue.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class Resume extends Cmd {

    private final int jobNo;
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    private final JobsStarter jobsStarter;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;
    private final JobFlowController jobFlowController;
    private final Settings settings;


    public Resume(String cmd, Map<String, AutoUpgDispatcher> dispatchersTable,
                  JobsStarter jobsStarter, ScheduledExecutorService scheduler,
                  Settings settings, UpgLogger logger) {

        // For "resume -job 12" this yields "12". With no space, lastIndexOf gives -1, so the whole
        // command is parsed, and a non-numeric tail makes Integer.valueOf throw
        // NumberFormatException.
        String jobNoStr = cmd.substring(cmd.lastIndexOf(" ") + 1);
        this.jobNo = Integer.valueOf(jobNoStr);
        this.dispatchersTable = dispatchersTable;
        this.jobsStarter = jobsStarter;
        this.scheduler = scheduler;
        this.settings = settings;
        this.logger = logger;
        this.jobFlowController = new JobFlowController(this.jobNo, logger, this);
        this.jobFlowController.analyzeCommand();
    }

    @Override
    public void synchronous() {
        this.jobFlowController.printSyncMsgToConsole();
    }

    @Override
    public void execute() {
        // Stop if in this state it could not continue at all
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }

        // Dropping both queue entries clears any earlier abort or restore state, so status checks
        // that read these queues no longer report the job as aborting or restoring.
        AutoUpgMain.abortQueue.remove(Integer.valueOf(jobNo));
        AutoUpgMain.restoreQueue.remove(Integer.valueOf(jobNo));


        Job job = jobFlowController.getJob();
        UpgradeConfig uc = Objects.requireNonNull(settings.getDbSettings(job.getDbname()));
        UpgLogger xLogger = Utilities.createLogger(job, uc);
        // The job is running again, so its previous end time must not remain visible.
        job.setEndTime(null);
        AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, jobNo, xLogger, settings);
        // A zero delay runs the dispatcher as soon as a scheduler thread is free. Map.put then
        // stores it under the lower-cased database name, replacing any dispatcher held for that
        // database.
        scheduler.schedule(dispatcher, 0, TimeUnit.SECONDS);
        dispatchersTable.put(job.getDbname().toLowerCase(), dispatcher);
    }

    @Override
    public boolean detach() {
        return jobFlowController != null && jobFlowController.canContinue();
    }
}
