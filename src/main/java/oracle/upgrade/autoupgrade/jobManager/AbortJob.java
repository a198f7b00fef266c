package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * This class aim is to properly terminate a job execution thread.
 * @see AutoUpgDispatcher#killSwitch()
 */
public final class AbortJob {

    /** Class language holder */
    private final Language lang = Language.getInstance();
    /** The job number to terminate */
    private final int jobNo;
    /** The main logger */
    private final UpgLogger logger;
    /** The job dispatchers list */
    private final Map<String, AutoUpgDispatcher> dispatchersTable;
    /** Whether the job had been already terminated */
    private final boolean alreadyAborted;

    /**
     * Initialize an abort procedure for the specified job number
     * @param jobNo The job number to abort
     * @param dispatchersTable The job dispatchers list
     * @param logger The main logger
     */
    public AbortJob(int jobNo, Map<String, AutoUpgDispatcher> dispatchersTable, UpgLogger logger) {
        this.jobNo = jobNo;
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        // The status is read once here, and abortJobNo relies on this snapshot rather than
        // re-reading it.
        alreadyAborted = AutoUpgMain.jobsTable.get(jobNo).getStatus() == Status.ABORTED;
        // Adds job to queue only if not already terminated
        if(!alreadyAborted) {
            // Registering PREPARING now makes JobFlowController reject a second abort of this job
            // while this one is pending.
            AutoUpgMain.abortQueue.put(jobNo, TaskState.PREPARING);
        }

    }

    /**
     * Terminates the specified job
     */
    public void abortJobNo() {
        // Retrieves the whole job datas
        Job job = AutoUpgMain.jobsTable.get(jobNo);
        // Is the job already aborted, only warn about it
        if(alreadyAborted) {
            logger.warn(
                    lang.entxt("JOB_ABORT_DOUBLE",job.getJobId(),job.getDbname(),job.getStatusName()),
                    lang.txt("JOB_ABORT_DOUBLE",job.getJobId(),job.getDbname(),job.getStatusName())
            );
            // No queue update happens here, and the dispatcher stays in the table.
            return;
        }
        // Get the job dispatcher
        AutoUpgDispatcher dispatcher = dispatchersTable.get(job.getDbname().toLowerCase());
        // Stays true unless killSwitch returns false or throws. It decides whether the abort queue
        // ends at FINISHED or FAILED.
        boolean cleanKill = true;
        try {
            logger.warn(
                    lang.entxt("JOB_KILL_SWITCH",jobNo,job.getDbname()),
                    lang.txt("JOB_KILL_SWITCH",jobNo,job.getDbname())
            );
            // We put the task state to in progress
            AutoUpgMain.abortQueue.put(jobNo,TaskState.IN_PROGRESS);
            // The dispatcher is killed
            cleanKill = dispatcher.killSwitch();
            logger.warn(
                    lang.entxt("JOB_THREAD_CLEAN",jobNo,job.getDbname()),
                    lang.txt("JOB_THREAD_CLEAN",jobNo,job.getDbname())
            );
        } catch (Exception e) {
            // Check whether the error comes from an unsupported stage
            if(!e.getMessage().contains(Constants.ERROR1605)) {
                // Unknown error
                logger.error(
                        lang.entxt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage()),
                        e,
                        lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage())
                );
                job.setDetails(lang.txt("JOB_THREAD_ERR", jobNo, job.getDbname(), e.getMessage()));
            } else {
                // Unsupported stage
                logger.warn(
                        lang.entxt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()),
                        lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName())
                );
                job.setDetails(lang.txt("JOB_UNSUPPORTED_STAGE", jobNo, job.getStageName()));
                System.err.println(lang.txt("JOB_UNSUPPORTED_STAGE",jobNo,job.getStageName()));
            }
            cleanKill = false;

        }
        if(cleanKill) {
            AutoUpgMain.abortQueue.put(jobNo,TaskState.FINISHED);
            // Job details are overwritten only after a clean kill.
            job.setDetails(lang.txt("JOB_THREAD_DONE",jobNo,job.getDbname()));
            logger.info(
                lang.entxt("JOB_THREAD_DONE",jobNo,job.getDbname()),
                lang.txt("JOB_THREAD_DONE",jobNo,job.getDbname())
            );

        } else {
            AutoUpgMain.abortQueue.put(jobNo,TaskState.FAILED);
        }
        // The dispatcher entry is removed after both clean and failed kills. It uses the same
        // lower-cased database name as the lookup.
        dispatchersTable.remove(job.getDbname().toLowerCase());
    }
}
