/*
 * Tracks the drain stage of one job as a two-state step: running shows as 1 percent and any other
 * status as 100. The first constructor starts a fresh stage from the database configuration, and
 * the second restores a saved one from JSON through the superclass. Each update sets the percent,
 * has the shared JobProgress recompute its total, then records the info and stamps stage and job
 * with one time.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDrainProgress extends StageProgress {

    public static final int DRAIN_RUNNING   = 0;
    public static final int DRAIN_COMPLETED = 1;

    public StageDrainProgress(UpgradeConfig config, JobProgress jobProgress) {
            stage = Stage.DRAIN.name();
            isCDB = config.isCdb();
            this.jobProgress = jobProgress;
            lastUpdateTime   = Utilities.getUtcDate();
    }
    
    public  StageDrainProgress(JsonObject stage, JobProgress jobProgress) {
        super(stage, jobProgress,Stage.DRAIN.name());
    }

    public void update( int status, String additionalInfo) {
        // The time is read once, so the stage and its job carry the same value.
        final String lastUpdateTime = Utilities.getUtcDate();
        // Any status other than DRAIN_RUNNING, not only DRAIN_COMPLETED, marks the stage done.
        if (status == DRAIN_RUNNING) {
            percentCompleted = 1;
        } else {
            percentCompleted = 100;
        }
        // Runs after percentCompleted is set, so the job total includes this stage's new value.
        jobProgress.computeTotalPercentCompleted();
        this.additionalInfo = additionalInfo;
        this.lastUpdateTime = lastUpdateTime;
        jobProgress.update(lastUpdateTime);
    }
}
