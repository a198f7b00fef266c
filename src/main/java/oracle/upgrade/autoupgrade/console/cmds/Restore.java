package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.rollback.GrpRestorer;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;

/**
 * Console command that restores either one job by id or every job whose status is ERROR with
 * operation STOPPED. Jobs whose flow controller refuses to continue are dropped in the constructor
 * and counted in removedJobs.
 */
public final class Restore extends Cmd {

    /**
     * Current language
     */
    private final Language lang = Language.getInstance();

    /**
     * Indicates if user executed all_failed parameter as an option
     */
    private final boolean allFailedOption;

    /**
     * indicates if we are dealing with a single restore operation
     */
    private final boolean singleRestore;

    /**
     * Indicates how many jobs have been deleted from failed jobs
     * because they were not in right state to restore
     */
    private final int removedJobs;

    /**
     * Contains all job controller
     */
    private final List<JobFlowController> jobControllers = new ArrayList<>();

    /**
     * Contains all failed jobs
     */
    private final List<Integer> failedJobs = new ArrayList<>();

    /**
     * Reference the global logger
     */
    private final UpgLogger logger;

    /**
     * Reference the global command pool to submit a restore job task
     */
    private final ScheduledExecutorService commandPool;

    /**
     * Restore constructor
     *
     * @param cmd           the command itself
     * @param logger        the logger ref
     * @param commandPool   the command pool executor
     * @param dispatchersTable the dispatcher table
     */
    public Restore(String cmd, UpgLogger logger, ScheduledExecutorService commandPool,
                    Map<String, AutoUpgDispatcher> dispatchersTable) {
        boolean allFailedOption;
        // Detect first which option user choose
        String clean = cmd.replace("restore", "").trim().replace("-job", "").trim();
        Pattern allFailedPattern = Pattern.compile("all_failed");
        Pattern jobIdPattern = Pattern.compile("(\\d+)");
        int jobId = -1;

        allFailedOption = false;
        Matcher matcher = allFailedPattern.matcher(clean);
        // all_failed takes precedence over a number: if both appear, no id is parsed.
        if (matcher.find()) {
            allFailedOption = true;
        }

        // When user select restore by number we need to extract the id from the command
        if (!allFailedOption) {
            matcher = jobIdPattern.matcher(clean);
            // Only the first run of digits is used. A run beyond int range makes parseInt throw
            // NumberFormatException. With no digits jobId stays -1 and is added only if jobsTable
            // has that key.
            if (matcher.find()) {
                jobId = Integer.parseInt(matcher.group(1));
            }
        }

        // When user select restore by all failed option add all failed job
        // to the list. If user passed a job number add only that job number
        // to the list.
        if (allFailedOption) {
            failedJobs.addAll(AutoUpgMain.jobsTable.entrySet().stream()
                    .filter(e -> e.getValue().getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ERROR &&
                            e.getValue().getOperation() == Operation.STOPPED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList())
            );
        } else if (AutoUpgMain.jobsTable.containsKey(jobId)) {
            failedJobs.add(jobId);
        }

        this.allFailedOption = allFailedOption;
        this.logger = logger;
        this.commandPool = commandPool;

        // Count if we are dealing with a single or multiple restore operation
        singleRestore = failedJobs.size() == 1;

        // If at least we were able to find a failed jobs we check all conditions
        // to confirm the restore operation
        int removedJobsLocal = 0;
        // Removal goes through the iterator because removing from the list inside a for-each would
        // throw ConcurrentModificationException. jobControllers keeps a controller for every job,
        // removed or not, so index 0 is the requested job in single mode.
        Iterator<Integer> i = failedJobs.iterator();
        while (i.hasNext())  {
            int id = i.next();
            JobFlowController jobFlowController = new JobFlowController(id, logger, this);
            jobControllers.add(jobFlowController);
            jobFlowController.analyzeCommand();
            if (!jobFlowController.canContinue()) {
                // If the condition to restore the job is not met
                // remove the job from the list
                i.remove();
                removedJobsLocal++;
                // We need to update job status preventing the restore process
                updateFailedJob(id);
            }
        }

        this.removedJobs = removedJobsLocal;
    }

    /**
     * Called to notify user about no further actions required
     */
    @Override
    public void synchronous() {
        // A single rejected job shows its controller's own reason instead of the count message.
        if (singleRestore && removedJobs == 1) {
            jobControllers.get(0)
                    .printErrorMsgToConsole();
            return;
        }

        if (!singleRestore && removedJobs > 0) {
            logger.info(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
            System.err.println(lang.txt("RJ_JOB_WRONG_STATE", removedJobs));
        }

        // Checked after the removals, so it also fires when failed jobs existed but none passed
        // the checks.
        if (allFailedOption && failedJobs.size() == 0) {
            logger.info(lang.entxt("RJ_JOBs_NOT_EXIST"));
            System.err.println(lang.txt("RJ_JOBs_NOT_EXIST"));
        }
    }

    /**
     * It restores all failed jobs (only working for ones that meet criteria)
     */
    @Override
    protected void execute() {
        failedJobs.forEach(this::restoreJob);
    }

    /**
     * Detach indicates if the restore process needs to be deattached
     *
     * @return always true
     */
    @Override
    public boolean detach() {
        return true;
    }

    /**
     * requireConfirmation checks if it is required an user confirmation before
     * proceeding to restore the job.
     *
     * @return true if it requires user confirmation
     */
    @Override
    public boolean requireConfirmation() {
        // Counts the jobs left after filtering, while question() decides by singleRestore, so an
        // all_failed run left with one job is asked the generic R_1 question.
        return  failedJobs.size() == 1;
    }

    /**
     * question user question before to proceed (only valid for single restore operation)
     *
     * @return user question
     */
    @Override
    public String question() {
        if (singleRestore) {
            Job job = jobControllers.get(0)
                    .getJob();

            // A job whose earlier restore is recorded as FAILED in restoreQueue gets its own
            // confirmation text.
            if (Restore.restoreFailed(job)) {
                return lang.txt("SR_CONFIRM", job.getJobId(), TaskState.FAILED.name());
            }

            return lang.txt("RJ_NON_ERR_ABORT_QUESTION", job.getJobId(), job.getDbname(),
                    job.getStageName(), job.getStatusName());
        } else {
            return lang.txt("R_1");
        }
    }

    /**
     * Private method do restore (it can be called by list or single restore process)
     *
     * @param jobId    the job id to restore
     */
    private void restoreJob(int jobId) {
        // Throws NullPointerException if the job's database has no settings; jobId is in jobsTable
        // because the constructor only keeps known ids.
        UpgradeConfig uc = Objects.requireNonNull(AutoUpgMain.settings
                .getDbSettings(AutoUpgMain.jobsTable.get(jobId)
                        .getDbname()));

        // An existing entry, such as FAILED from an earlier attempt, is left untouched and only
        // the log message differs; a GrpRestorer is submitted either way.
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            logger.info(lang.entxt("SR_REST_CONTINUE", jobId, uc.getDbName()));
        } else {
            logger.info(lang.entxt("SR_QUEUEING", jobId, uc.getDbName()));
            AutoUpgMain.restoreQueue.put(jobId, TaskState.QUEUED);
        }

        commandPool.submit(new GrpRestorer(uc, jobId, AutoUpgMain.restoreQueue, logger));
    }

    /**
     * Mark a failed job to prevent the restore operation
     *
     * @param jobId the id of the job to mark
     */
    private void updateFailedJob(int jobId) {
        // The job is marked only when restore-on-fail is set and not in console mode; otherwise a
        // rejected job keeps its status.
        if (!AutoUpgMain.settings.isRestoreOnFail() || AutoUpgMain.settings.isConsole()) {
            return;
        }

        // Writes STOPPED with ERROR, the same pair the all_failed filter selects on.
        new BackBone() {
            void update() {
                setJobId(jobId);
                updateOperationAndStatus(Operation.STOPPED, oracle.upgrade.commons.pojos.tracing.Status.ERROR);
            }
        }.update();
    }

    /**
     * True while restoreQueue holds QUEUED, PREPARING or IN_PROGRESS for the job; false with no
     * entry or any other state.
     */
    public static boolean restoreInProgress(Job job) {
        int jobId = job.getJobId();

        boolean jobInQueue = false;
        boolean jobInProgress = false;
        boolean jobIsPreparing = false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = AutoUpgMain.restoreQueue.get(jobId);

            jobInQueue = jobRestoreState.equals(TaskState.QUEUED);
            jobInProgress = jobRestoreState.equals(TaskState.IN_PROGRESS);
            jobIsPreparing = jobRestoreState.equals(TaskState.PREPARING);
        }

        return jobIsPreparing || jobInQueue || jobInProgress;
    }

    /**
     * True only when restoreQueue records FAILED for the job.
     */
    public static boolean restoreFailed(Job job) {
        int jobId = job.getJobId();

        boolean jobFailed = false;
        if (AutoUpgMain.restoreQueue.containsKey(jobId)) {
            TaskState jobRestoreState = AutoUpgMain.restoreQueue.get(jobId);
            jobFailed = jobRestoreState.equals(TaskState.FAILED);
        }

        return jobFailed;
    }
}
