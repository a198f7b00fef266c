/*
 * Console command that ends the session. It prints and logs a final job summary, and can send a
 * stop marker to the main command queue. It then shuts down the given thread pools and interrupts
 * the given threads. The constructor takes a snapshot of counts from JobsReporter, so pendingJobs
 * and allJobsAreAborted reflect the moment the command was built, while requireConfirmation()
 * rechecks running jobs when it is called. In deploy mode the summary also lists statements for
 * dropping guaranteed restore points that finished jobs still keep.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class responsible to command "exit"
 */
public final class Exit extends Cmd {
    private final Language lang = Language.getInstance();

    private final List<ScheduledExecutorService> pools;
    private final List<Thread> threads;
    private final boolean allJobsAreAborted;
    private final int pendingJobs;
    private final UpgLogger logger;
    private final Map<Integer, TaskState> restoreQueue;
    private final Map<Integer, TaskState> abortQueue;
    private final Settings settings;
    private final boolean isDeploy;

    /**
     * Initializes new Exit command.
     * @param pools Executor services (thread pools)
     * @param threads initialized threads
     * @param logger Logger where detailed logs have to be saved
     * @param restoreQueue Pending restore jobs queue
     * @param abortQueue Pending abort jobs queue
     * @param settings Settings and configuration parameters
     */
    public Exit(final List<ScheduledExecutorService> pools,
                final List<Thread> threads,
                final UpgLogger logger,
                final Map<Integer, TaskState> restoreQueue,
                final Map<Integer, TaskState> abortQueue,
                final Settings settings
    ) {
        this.pools = pools;
        this.threads = threads;
        this.logger = logger;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.settings = settings;

        final int totalJobs     = JobsReporter.getAllJobs().size();
        final int abortedJobs   = JobsReporter.getAbortedJobs().size();
        final int finishedWithError  = JobsReporter.getFailedJobs().size();

        // Failed jobs count as pending here: with 2 pending and 1 failed job, pendingJobs is 3,
        // and this value drives both the confirmation check and the exit warning.
        this.pendingJobs = JobsReporter.getPendingJobs().size() + finishedWithError;
        // True when every known job was aborted, and also when there are no jobs at all, since 0
        // equals 0.
        this.allJobsAreAborted = totalJobs == abortedJobs;
        this.isDeploy = settings.getDepMode().equals(DeployMode.DEPLOY);
    }

    @Override
    public boolean requireConfirmation() {
        // Pending jobs alone call for confirmation only in deploy mode, while any running job
        // calls for it in every mode.
        final boolean pendingJobsInDeployMode = this.pendingJobs > 0 && settings.getDepMode().equals(DeployMode.DEPLOY);
        final boolean runningJobs = JobsReporter.getRunningJobs().size() > 0;

        return pendingJobsInDeployMode || runningJobs;
    }

    @Override
    public String question() {
        // A restore or abort counts as still in progress while its state is PREPARING, QUEUED or
        // IN_PROGRESS; entries in any other state are not counted.
        final Predicate<TaskState>predicate = taskState -> taskState == TaskState.PREPARING || taskState == TaskState.QUEUED || taskState == TaskState.IN_PROGRESS;
        final long restoreInProgress = restoreQueue.entrySet().stream().filter(e -> predicate.test(e.getValue())).count();
        final long abortInProgress = abortQueue.entrySet().stream().filter(v -> predicate.test(v.getValue())).count();
        String text = "";

        if (restoreInProgress > 0) {
            // The restore warning is added to the returned text after a blank console line. The
            // abort warning below is also printed directly, so it appears on the console as well
            // as in the question. Each warning is logged in both English and localized form.
            System.out.println();
            text += lang.txt("CONSOLE_WARN_1", restoreInProgress) + System.lineSeparator();
            logger.warn(lang.entxt("CONSOLE_WARN_1", restoreInProgress), lang.txt("CONSOLE_WARN_1", restoreInProgress));
        }

        if (abortInProgress > 0) {
            System.out.println(lang.txt("CONSOLE_WARN_2", abortInProgress));
            text += lang.txt("CONSOLE_WARN_2", abortInProgress);
            logger.warn(lang.entxt("CONSOLE_WARN_2", abortInProgress), lang.txt("CONSOLE_WARN_2", abortInProgress));
        }

        // Exactly one pending job selects the singular English message. Any other count, such as 0
        // or 3, uses the plural form with the number filled in.
        if(this.pendingJobs == 1) {
            return text + lang.entxt("CONSOLE_EXIT_WARN_SINGULAR");
        } else {
            return text + lang.entxt("CONSOLE_EXIT_WARN_PLURAL", this.pendingJobs);
        }
    }

    @Override
    public void execute() {
        summaryInfoSection(); //print the summary in begin
        // When every job is aborted or any job is pending, the TIME_TO_GO_AWAY marker is put on
        // the main command queue and the exit text is printed first. In both branches the pools
        // are shut down before the threads are interrupted.
        if(allJobsAreAborted || this.pendingJobs > 0) {
            try {
                AutoUpgMain.cmdQueue.put("TIME_TO_GO_AWAY");
            } catch (InterruptedException e) {
                // An interruption while putting the marker is logged as ignorable, and the
                // shutdown still goes ahead.
                this.logger.info(lang.entxt("CONSOLE_IGNORABLE_ERR"), e);
            }
            System.out.println(lang.txt("EXIT"));
            interruptPools();
            interruptThreads();
        } else {
            interruptPools();
            interruptThreads();
        }
    }

    /**
     * Print summary info about the jobs
     */
    private void summaryInfoSection(){
        final StringBuilder finalSummary = new StringBuilder();
        // The header carries the total, finished, failed and pending counts, read again from
        // JobsReporter rather than taken from the constructor's snapshot.
        finalSummary.append(lang.txt("FINAL_SUMMARY_INFO",
                JobsReporter.getAllJobs().size(), JobsReporter.getFinishedJobs().size(), JobsReporter.getFailedJobs().size(), JobsReporter.getPendingJobs().size())).append(Constants.NEW_LINE);

        if(JobsReporter.getFinishedJobs().size() > 0){
            finalSummary.append(lang.txt("FINAL_SUCCESSFULLY_JOBS")).append(Constants.NEW_LINE).append(summaryJobs(JobsReporter.getFinishedJobs()));
        }
        if(JobsReporter.getFailedJobs().size() > 0){
            finalSummary.append(lang.txt("FINAL_FAILED_JOBS")).append(Constants.NEW_LINE).append(summaryJobs(JobsReporter.getFailedJobs()));
        }
        if(JobsReporter.getPendingJobs().size() > 0){
            finalSummary.append(lang.txt("FINAL_PENDING_JOBS")).append(Constants.NEW_LINE).append(summaryJobs(JobsReporter.getPendingJobs()));
        }

        // Drop statements are built only in deploy mode and only when at least one job finished.
        if(JobsReporter.getFinishedJobs().size() > 0 && isDeploy){
            finalSummary.append(Constants.NEW_LINE).append(summaryDropGRP());
        }

        System.out.println(finalSummary.toString());
        logger.info(finalSummary.toString());
    }

    /**
     * Query to drop the guaranteed restore point in the final summary
     * @return the query to be executed
     */
    private StringBuilder summaryDropGRP(){

        boolean isFirstExec = true;
        final StringBuilder sb = new StringBuilder();

        for(Job job: JobsReporter.getFinishedJobs()){

            final UpgradeConfig upgcfg = settings.getDbSettings(job.getDbname());
            final boolean isNcdb2PDB = upgcfg.isNcdb20();

            // A statement is produced only for a finished job whose config is not the isNcdb20
            // case, does not drop its restore point after upgrade, and has restoration enabled.
            if(!isNcdb2PDB && isDeploy && !upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration()){
                String GRPName;
                // For a CDB the restore point name is looked up under CDB$ROOT; for any other
                // database it is looked up under the job's database name.
                if(upgcfg.isCdb())
                    GRPName = job.getGrpName("CDB$ROOT");
                else
                    GRPName = job.getGrpName(job.getDbname());

                // The heading is written once, before the first statement, so the builder stays
                // empty when no job qualifies.
                if(isFirstExec){
                    sb.append(lang.txt("FINAL_DROP_GRP")).append(Constants.NEW_LINE);
                    isFirstExec = false;
                }
                sb.append(lang.txt("QUERY_DROP_GRP", job.getDbname(), GRPName)).append(Constants.NEW_LINE);
            }
        }
        return sb;
    }

    /*
     * Summary line for each job
     */
    private StringBuilder summaryJobs(final List<Job> jobs){
        final StringBuilder sb = new StringBuilder();
        // Each job yields one line, "Job <id> <localized FOR> <dbname>", and an empty list yields
        // an empty builder.
        for(Job job: jobs){
            sb.append("Job").append(" ").
                    append(job.getJobId()).append(" ").
                    append(lang.txt("FOR")).append(" ").
                    append(job.getDbname()).append(Constants.NEW_LINE);
        }
        return sb;
    }

    /*
     * Interrupt pending threads.
     */
    private void interruptThreads() {
        for(Thread thread : threads) {
            // Null entries and threads that have already ended are skipped.
            if(thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
    }

    /*
     * Interrupt pending pools.
     */
    private void interruptPools() {
        for(ScheduledExecutorService pool : pools) {
            // shutdownNow() is called only on pools not already shut down; it attempts to stop
            // running tasks and discards tasks still waiting.
            if(pool != null && !pool.isShutdown()) {
                pool.shutdownNow();
            }
        }
    }
}
