package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageFixupProgress;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Progress of one job: one progress object per stage that the deploy mode runs, keyed by stage
 * name. It is written to progress.json through its getters (Jackson) and rebuilt from that file
 * by the JSON constructor, so every getter is a JSON field that the JSON constructor reads back.
 */
public class AutoJobProgress implements JobProgress {

    private final Progress progress;
    private final String dbName;
    /**
     * Stays -1 until setJobNo is called.
     */
    private int jobNo = -1;
    private String currentStage;
    private int totalPercentCompleted = 0;
    private String lastUpdateTime;
    private boolean jobDone = false;
    /**
     * Kept in the order the stages run.
     */
    private final Map<String, StageProgress> stages = new LinkedHashMap<>();
    /**
     * Which checks stage receives the check updates (StagePrecheckProgress.PRECHECKS ...). Not
     * saved: the checks set it before they run.
     */
    private int dbCheckStage = StagePrecheckProgress.NONECHECKS;
    /**
     * Which fixups stage receives the fixup updates. Not saved: the fixups set it before they run.
     */
    private Stage fixupStage = null;

    /**
     * New progress of a job, with the stages that the deploy mode runs for this database.
     */
    public AutoJobProgress(UpgradeConfig config, Progress progress) {
        this.progress = progress;
        this.dbName = config.getDbName();
        this.currentStage = Stage.SETUP.name();
        this.lastUpdateTime = Utilities.getUtcDate();
        DeployMode mode = AutoUpgMain.settings.getDepMode();
        if (mode == DeployMode.DEPLOY) {
            addStage(new StagePreUpgradeProgress(config, this));
        }
        if (mode != DeployMode.UPGRADE) {
            addStage(new StagePrecheckProgress(config, this, Stage.PRECHECKS.name()));
        }
        // The restore point is created only when restoration is on.
        if (mode == DeployMode.DEPLOY && config.isRestoration()) {
            addStage(new StageGRPProgress(config, this));
        }
        if (mode == DeployMode.DEPLOY || mode == DeployMode.FIXUPS) {
            addStage(new StageFixupProgress(config, this, Stage.PREFIXUPS.name()));
        }
        if (mode == DeployMode.DEPLOY) {
            addStage(new StageDrainProgress(config, this));
        }
        if (mode == DeployMode.DEPLOY || mode == DeployMode.UPGRADE) {
            addStage(new StageDBUpgradeProgress(config, this));
            addStage(new StagePrecheckProgress(config, this, Stage.POSTCHECKS.name()));
            addStage(new StageFixupProgress(config, this, Stage.POSTFIXUPS.name()));
        }
        if (mode == DeployMode.DEPLOY) {
            addStage(new StagePostUpgradeProgress(config, this));
        }
    }

    /**
     * Rebuilds the progress of a job from its entry in progress.json. Every field written by the
     * getters must be present.
     */
    public AutoJobProgress(JsonObject job, Progress progress) {
        this.progress = progress;
        this.dbName = job.getString("dbName");
        this.jobNo = job.getInt("jobNo");
        this.currentStage = job.getString("currentStage");
        this.totalPercentCompleted = job.getInt("totalPercentCompleted");
        this.lastUpdateTime = job.getString("lastUpdateTime");
        this.jobDone = job.getBoolean("jobDone");
        JsonArray stageArray = job.getJsonArray("stages");
        for (int i = 0; i < stageArray.size(); i++) {
            JsonObject stage = stageArray.getJsonObject(i);
            // The stage name picks the class that reads the rest of the entry.
            switch (Stage.valueOf(stage.getString("stage"))) {
                case PREUPGRADE:
                    addStage(new StagePreUpgradeProgress(stage, this));
                    break;
                case PRECHECKS:
                case POSTCHECKS:
                    addStage(new StagePrecheckProgress(stage, this));
                    break;
                case GRP:
                    addStage(new StageGRPProgress(stage, this));
                    break;
                case PREFIXUPS:
                case POSTFIXUPS:
                    addStage(new StageFixupProgress(stage, this));
                    break;
                case DRAIN:
                    addStage(new StageDrainProgress(stage, this));
                    break;
                case DBUPGRADE:
                    addStage(new StageDBUpgradeProgress(stage, this));
                    break;
                case POSTUPGRADE:
                    addStage(new StagePostUpgradeProgress(stage, this));
                    break;
            }
        }
    }

    private void addStage(StageProgress stageProgress) {
        stages.put(stageProgress.getStage(), stageProgress);
    }

    @Override
    public void setDBCheckStage(int dbCheckStage) {
        this.dbCheckStage = dbCheckStage;
    }

    @Override
    public void setFixupStage(Stage fixupStage) {
        this.fixupStage = fixupStage;
    }

    @Override
    public int getJobNo() {
        return jobNo;
    }

    @Override
    public void setJobNo(int jobNo) {
        this.jobNo = jobNo;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    public String getCurrentStage() {
        return currentStage;
    }

    public int getTotalPercentCompleted() {
        return totalPercentCompleted;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public boolean isJobDone() {
        return jobDone;
    }

    public List<StageProgress> getStages() {
        return new ArrayList<>(stages.values());
    }

    /**
     * Returns null for a stage that the deploy mode does not run.
     */
    @Override
    public StageProgress getStageProgress(String stageName) {
        return stages.get(stageName);
    }

    /**
     * Records the time of the last change, here and in the progress of all jobs.
     */
    @Override
    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        progress.update(lastUpdateTime);
    }

    /**
     * Writes progress.json, with the progress of all jobs, to the status directory.
     */
    @Override
    public void writeJsonStatus() throws UpgException {
        // The status directory comes from the first configured database, as for status.json.
        String logDir = AutoUpgMain.settings.getDbs().get(0).path(Directories.STATUS_DIR.name());
        ManageProgress.getInstance().writeJsonStatus(logDir);
    }

    @Override
    public void updatePDBChecksRun(String container, String checkName, int status, String additionalInfo) {
        StagePrecheckProgress checks = getChecksProgress();
        if (checks != null) {
            checks.updatePDB(container, checkName, status, additionalInfo);
        }
    }

    @Override
    public void updatePDBFixupsRun(String container, String fixupName, int status, String additionalInfo) {
        StageFixupProgress fixups = getFixupsProgress();
        if (fixups != null) {
            fixups.updatePDB(container, fixupName, status, additionalInfo);
        }
    }

    @Override
    public void initChecks(Map<String, Integer> checkNameMap) {
        StagePrecheckProgress checks = getChecksProgress();
        if (checks != null) {
            checks.init(checkNameMap);
        }
    }

    @Override
    public void initFixups(Map<String, Integer> checkNameMap) {
        StageFixupProgress fixups = getFixupsProgress();
        if (fixups != null) {
            fixups.init(checkNameMap);
        }
    }

    @Override
    public void setCurrentStage(String stageName) {
        this.currentStage = stageName;
        update(Utilities.getUtcDate());
    }

    @Override
    public void addCheckWithError(String container, String checkName, String additionalInfo) {
        StagePrecheckProgress checks = getChecksProgress();
        if (checks != null) {
            checks.addCheckWithError(container, checkName, additionalInfo);
        }
    }

    @Override
    public void addFixupWithError(String container, String fixupName, String additionalInfo) {
        StageFixupProgress fixups = getFixupsProgress();
        if (fixups != null) {
            fixups.addFixupWithError(container, fixupName, additionalInfo);
        }
    }

    @Override
    public void addCheckFailed(String container, String checkName, String additionalInfo) {
        StagePrecheckProgress checks = getChecksProgress();
        if (checks != null) {
            checks.addCheckFailed(container, checkName, additionalInfo);
        }
    }

    /**
     * Marks the job as ended, successfully or not, and writes progress.json. A job is counted
     * among the finished jobs once, however often its dispatcher ends.
     */
    @Override
    public void setJobDone() {
        if (!jobDone) {
            jobDone = true;
            progress.addFinishedJobs();
        }
        update(Utilities.getUtcDate());
        // As in the stage progress classes, a failed write does not stop the job.
        try { writeJsonStatus(); } catch (Exception e) {}
    }

    /**
     * The job's percentage is the mean of its stages' percentages, truncated.
     */
    @Override
    public void computeTotalPercentCompleted() {
        if (stages.isEmpty()) {
            return;
        }
        int sum = 0;
        for (StageProgress stage : stages.values()) {
            sum += Integer.parseInt(stage.getPercentCompleted());
        }
        totalPercentCompleted = sum / stages.size();
    }

    /**
     * PRECHECKS and PRECHECKS_AFTER_PREFIXUP go to the PRECHECKS stage, POSTCHECKS and
     * POSTCHECKS_AFTER_POSTFIXUP to the POSTCHECKS stage; null before the checks set the stage.
     */
    private StagePrecheckProgress getChecksProgress() {
        if (dbCheckStage == StagePrecheckProgress.PRECHECKS
                || dbCheckStage == StagePrecheckProgress.PRECHECKS_AFTER_PREFIXUP) {
            return (StagePrecheckProgress) stages.get(Stage.PRECHECKS.name());
        }
        if (dbCheckStage == StagePrecheckProgress.POSTCHECKS
                || dbCheckStage == StagePrecheckProgress.POSTCHECKS_AFTER_POSTFIXUP) {
            return (StagePrecheckProgress) stages.get(Stage.POSTCHECKS.name());
        }
        return null;
    }

    /**
     * Null before the fixups set their stage.
     */
    private StageFixupProgress getFixupsProgress() {
        if (fixupStage == null) {
            return null;
        }
        return (StageFixupProgress) stages.get(fixupStage.name());
    }
}
