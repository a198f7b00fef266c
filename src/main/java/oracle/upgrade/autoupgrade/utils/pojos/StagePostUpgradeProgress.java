/*
 * Tracks the post-upgrade stage of one job, where callers pass the percent directly. update stores
 * it, has the shared JobProgress recompute its total, then keeps the info reformatted for HTML
 * display and stamps stage and job with one time.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import javax.json.JsonObject;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StagePostUpgradeProgress extends StageProgress {

    public StagePostUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        stage = Stage.POSTUPGRADE.name();
        isCDB = config.isCdb();
        this.jobProgress = jobProgress;
        lastUpdateTime   = Utilities.getUtcDate();
    }
    
    public  StagePostUpgradeProgress(JsonObject stage, JobProgress jobProgress) {
        super(stage, jobProgress, Stage.POSTUPGRADE.name());
    }
    
    public void update(int percent, String additionalInfo) {
        final String lastUpdateTime = Utilities.getUtcDate();
        // Taken as given, with no check against the 0 to 100 range.
        percentCompleted = percent;
        jobProgress.computeTotalPercentCompleted();
        // additionalInfo must not be null; both patterns are regular expressions, with line breaks
        // becoming HTML breaks and tabs two spaces.
        this.additionalInfo = additionalInfo.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\t", "  ");
        this.lastUpdateTime = lastUpdateTime;
        jobProgress.update(lastUpdateTime);
    }
}
