/*
 * Tracks the pre-upgrade stage of one job in two states: PREUPGRADE_RUNNING shows as 1 percent and
 * any other status as 100. One constructor starts the stage from the configuration, the other
 * rebuilds it from JSON through the superclass. Each update sets the percent first, then has the
 * shared JobProgress recompute the job total, and finally records the info and a single timestamp
 * on both.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StagePreUpgradeProgress extends StageProgress {

    public static final int PREUPGRADE_RUNNING   = 0;
    public static final int PREUPGRADE_COMPLETED = 1;

    public StagePreUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        stage = Stage.PREUPGRADE.name();
        isCDB = config.isCdb();
        this.jobProgress = jobProgress;
        lastUpdateTime   = Utilities.getUtcDate();
    }
    
    public  StagePreUpgradeProgress(JsonObject stage, JobProgress jobProgress) {
        super(stage, jobProgress,Stage.PREUPGRADE.name());
    }

    public void update( int status, String additionalInfo) {
        final String lastUpdateTime = Utilities.getUtcDate();
        // Only the exact running value keeps 1 percent; every other integer gives 100.
        if (status == PREUPGRADE_RUNNING) {
            percentCompleted = 1;
        } else {
            percentCompleted = 100;
        }
        // The total must be recomputed after the percent changes, or it would miss this stage's
        // value.
        jobProgress.computeTotalPercentCompleted();
        this.additionalInfo = additionalInfo;
        this.lastUpdateTime = lastUpdateTime;
        jobProgress.update(lastUpdateTime);
    }
}
