/*
 * Holds the state shared by every stage's progress: its name, completion percentage, CDB flag,
 * latest message and update time, and the JobProgress it reports to. Subclasses fill these in and
 * may hide the message and time fields with their own.
 */
package oracle.upgrade.commons.pojos;

import javax.json.JsonObject;

public class StageProgress {

    protected String stage;
    protected int percentCompleted;
    protected boolean isCDB;
    protected String additionalInfo;
    protected String lastUpdateTime;
    protected JobProgress jobProgress;


    public StageProgress() {
        this.stage = "";
        this.percentCompleted = 0;
        this.isCDB = false;
        this.additionalInfo = "";
        this.lastUpdateTime = "";
    }

    /**
     * Restores the common fields from a stage's saved JSON. The stage name comes from the caller,
     * and the percentage is stored as a string and parsed.
     */
    public StageProgress(JsonObject stage, JobProgress jobProgress, String stageName) {
        this.stage = stageName;
        this.jobProgress = jobProgress;
        this.percentCompleted = Integer.parseInt( stage.getString("percentCompleted"));
        this.additionalInfo =  stage.getString( "additionalInfo" );
        this.lastUpdateTime = stage.getString( "lastUpdateTime" );
    }


    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }


    /**
     * Percentage as a decimal string, so 37 gives "37".
     */
    public String getPercentCompleted() {
        return (new Integer(percentCompleted)).toString();
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
