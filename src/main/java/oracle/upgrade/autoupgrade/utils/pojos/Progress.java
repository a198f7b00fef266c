/*
 * Tracks overall progress of a run across databases: a job count, a finished count, start and
 * update times, and one JobProgress per database keyed by lowercased name. It is built from the
 * settings at startup or rebuilt from a saved JSON object. Each AutoJobProgress is handed this
 * instance.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Progress {

    protected int totalJobs = 0;
    protected int totalFinishedJobs = 0;
    protected String startTime = Utilities.getUtcDate();
    protected String lastUpdateTime = null;
    private final Map<String, JobProgress> jobsProgress = new HashMap<>();

    public Progress(Settings cfg) {
        // totalJobs counts every configured entry, while the map keeps one entry per lowercased
        // name, so two names that differ only in case leave one map entry but are counted twice.
        totalJobs = cfg.getDbs().size();
        lastUpdateTime = startTime;

        for (UpgradeConfig config : cfg.getDbs()) {
            String dbName = config.getDbName();
            JobProgress jobProgress = new AutoJobProgress(config, this);
            jobsProgress.put(dbName.toLowerCase(), jobProgress);
        }
    }

    public Progress(JsonObject progress) {
        this.totalJobs = progress.getInt("totalJobs");
        this.totalFinishedJobs = progress.getInt("totalFinishedJobs");
        this.startTime = progress.getString("startTime");
        this.lastUpdateTime = progress.getString("lastUpdateTime");
        JsonArray jobs = progress.getJsonArray("jobs");
        for (int i = 0; i < jobs.size(); i++) {
            JsonObject job = jobs.getJsonObject(i);
            String dbName = job.getString("dbName");
            jobsProgress.put(dbName.toLowerCase(), new AutoJobProgress(job, this));
        }
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    public int getTotalFinishedJobs() {
        return totalFinishedJobs;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void addFinishedJobs() {
        this.totalFinishedJobs++;
    }

    /**
     * The order follows HashMap iteration, not configuration order; the returned list is a new
     * copy each call.
     */
    public List<JobProgress> getJobs() {
        List<JobProgress> ret = new ArrayList<JobProgress>();
        for (JobProgress progress : jobsProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    /**
     * Names are matched case-insensitively, and an unknown name is ignored without error.
     */
    public void setJobNo(String dbName, int jobNo) {
        dbName = dbName.toLowerCase();
        if (jobsProgress.get(dbName) != null) {
            jobsProgress.get(dbName).setJobNo(jobNo);
        }
    }

    /**
     * Lowercases to match the map keys; returns null for an unknown name.
     */
    public JobProgress getJob(String dbname) {
        return jobsProgress.get(dbname.toLowerCase());
    }

    /**
     * Only records the time; the finished count advances separately through addFinishedJobs.
     */
    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
