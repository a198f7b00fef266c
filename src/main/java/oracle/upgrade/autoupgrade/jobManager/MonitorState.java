/*
 * Per-database flags that JobsMonitor reads and sets while it handles job updates: whether the
 * latch was already counted down, whether an error was reported, and whether a restore is running
 * or requested. update recomputes the restore and hang flags from each new Job and logs the job
 * only when it has changed.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonitorState {
    private final Language lang = Language.getInstance();


    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private boolean latchDecremented =false;
    private boolean isHanging = false;
    private boolean errorReported = false;
    private boolean isRestoring = false;
    private boolean restoreInitiated = false;
    /**
     * Hash of the job seen at the last update, starting at 0; logUpdate logs a job only when its
     * hash differs, so repeated identical notifications are logged once.
     */
    private int hashCode=0;

    public MonitorState(UpgradeConfig upgcfg, UpgLogger logger) {

        this.upgcfg = Objects.requireNonNull(upgcfg);
        this.logger=logger;
    }

    void update(Job job){

        this.logUpdate(job);

        // Any non-error status ends the error streak, so the next failure is reported again.
        if(job.getStatus()!= Status.ERROR)
            this.errorReported = false;

        // Cleared on every update; only setHanging sets it again.
        this.isHanging=false;

        this.isRestoring = job.getStage() == Stage.GRPRESTORE && job.getOperation() != Operation.STOPPED;

        // A GRPRESTORE stage that has not stopped means the restore has actually begun, so the
        // pending request flag is dropped.
        if(this.isRestoring)
            this.restoreInitiated = false;

        this.hashCode = job.hashCode();

    }

    private void logUpdate(Job job) {

        if(job.hashCode()!=this.hashCode)
            logger.info(lang.entxt("JM_JOB_UPDATE",job.toString()));
    }

    UpgradeConfig getUpgradeConfig() {
        return upgcfg;
    }

    boolean isLatchDecremented() {
        return latchDecremented;
    }

    public boolean isHanging() {
        return isHanging;
    }

    boolean isErrorReported() {
        return errorReported;
    }

    /**
     * True while a restore runs, or after one was queued but has not yet reported, which keeps a
     * stopped job from counting as complete.
     */
    boolean isRestoring() {
        return this.isRestoring || restoreInitiated;
    }



    void setLatchDecremented() {
        this.latchDecremented = true;
    }

    public void setHanging() {
        isHanging = true;
    }

    void setErrorReported() {
        this.errorReported = true;
    }

    void setRestoreInitiated(boolean restoreInitiated) {
        this.restoreInitiated = restoreInitiated;
    }
}
