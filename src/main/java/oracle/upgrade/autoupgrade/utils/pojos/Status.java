/*
 * Keeps, per database, the status of its upgrade job and, per job, the status of each module that
 * has reported. The tree is built either from the settings, with one JobStatus per configured
 * database, or from its JSON form. Jobs are keyed by upper-cased database name, so setJobNo,
 * setLogDirectory and addStatus match any case, while getJob uses the key exactly as given.
 * addStatus is synchronized and records module errors, updating both the job time and the overall
 * time.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Holds the statuses of the jobs, per database
 *
 */
public class Status {

    /**
     * Set to the number of configured databases, or to the saved count when read from JSON.
     */
    protected int         totalJobs      = 0;
    protected String      lastUpdateTime = null;
    //Map<DBName, JobStatus>
    private LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<>();

    /**
     * Two configurations whose names differ only in case share one key, so the later one replaces
     * the earlier while totalJobs still counts both.
     */
    public Status(Settings cfg) {
        totalJobs = cfg.getDbs().size();
        for (UpgradeConfig config : cfg.getDbs()) {
            String    dbName    = config.getDbName();
            JobStatus jobStatus = new JobStatus(config);
            jobs.put(dbName.toUpperCase(), jobStatus);
        }
        lastUpdateTime = Utilities.getUtcDate();
    }

    //Builds the status from its JSON form
    public Status(JsonObject status) {
        // The JSON must hold totalJobs, lastUpdateTime and a jobs array, each entry with a dbName.
        totalJobs      = status.getInt("totalJobs");
        lastUpdateTime = status.getString("lastUpdateTime");
        JsonArray array = status.getJsonArray("jobs");
        for (int i = 0; i < array.size(); i++) {
            JsonObject job    = array.getJsonObject(i);
            String     dbName = job.getString("dbName");
            JobStatus  jobStatus = new JobStatus(job);
            jobs.put(dbName.toUpperCase(), jobStatus);
        }
    }

    /**
     * A status of 0 only refreshes the times and creates the module entry if absent; any other
     * value sets it and records an error.
     */
    public synchronized void addStatus(String dbName, String moduleName,
                                       int status, String cause, String reason,
                                       String action, String info,
                                       boolean isExecutionError, String errorMsg) {
        // dbName must name a known database; an unknown one gives null here and the next line
        // fails.
        JobStatus job = jobs.get(dbName.toUpperCase());
        job.lastUpdateTime = Utilities.getUtcDate();
        ModuleStatus mStatus = job.getModule(moduleName);
        if (status != 0) {
            mStatus.setStatus(status);
            mStatus.addError(cause, reason, action, info, isExecutionError,
                             errorMsg);
        }
        // Copies the job's new time so the overall time matches the latest change.
        lastUpdateTime = job.lastUpdateTime;
    }

    public int getTotalJobs() {
        return totalJobs;
    }

    /**
     * The key is upper-cased before lookup, so a name in any case matches; unknown names are
     * ignored without notice.
     */
    public void setJobNo(String dbName, int jobNo) {
        //Ignore databases that have no job status
        if (jobs.get(dbName.toUpperCase()) != null) {
            jobs.get(dbName.toUpperCase()).setJobNo(jobNo);
        }
    }

    /**
     * Same lookup rule as setJobNo: the upper-cased key, and unknown names are ignored.
     */
    public void setLogDirectory(String dbName, String logDirectory) {
        //Ignore databases that have no job status
        if (jobs.get(dbName.toUpperCase()) != null) {
            jobs.get(dbName.toUpperCase()).setlogDirectory(logDirectory);
        }
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns a new list in insertion order, so callers cannot change the map through it.
     */
    public List<JobStatus> getJobs() {
        ArrayList<JobStatus> ret = new ArrayList<>();
        for (JobStatus status : jobs.values()) {
            ret.add(status);
        }
        return ret;
    }

    /**
     * The name is not upper-cased, so a lowercase name finds nothing.
     */
    public JobStatus getJob(String dbname) {
        return jobs.get(dbname);
    }

    /**
     * Sets only the overall time; no job time changes.
     */
    public void update(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

//********************** JobStatus *****************************//

    class JobStatus {

        protected String      dbName         = "";
        /**
         * Stays -1 until setJobNo is called.
         */
        protected int         jobNo          = -1;
        protected String      logDirectory   = "";
        /**
         * Number of containers to upgrade.
         */
        protected int         conNumber      = 0;
        protected String      lastUpdateTime = null;
        protected LinkedHashMap<String, ModuleStatus> modules = new LinkedHashMap<>();
        /**
         * Only the configuration constructor sets this; a job restored from JSON keeps null.
         */
        protected UpgradeConfig uc;

        /**
         * Builds the job status from the database configuration
         * @param uc
         */
        public JobStatus(UpgradeConfig uc) {
            dbName = uc.getDbName().toUpperCase();
            if (uc.isCdb()) {
                // A CDB counts its PDBs plus one; with three PDBs this gives 4.
                conNumber = uc.getPdbNamesList().size() + 1;
            } else {
                conNumber = 1;
            }
            this.uc            = uc;
            this.lastUpdateTime = Utilities.getUtcDate();
        }

        /**
         * Builds the job status from its JSON form
         * @param status
         */
        public JobStatus(JsonObject status) {
            // Unlike the configuration constructor, the saved name is kept in its stored case.
            dbName      = status.getString("dbName");
            jobNo       = status.getInt("jobNo");
            logDirectory  = status.getString("logDirectory");
            conNumber   = status.getInt("conNumber");
            lastUpdateTime = status.getString("lastUpdateTime");
            JsonArray array = status.getJsonArray("modules");
            for (int i = 0; i < array.size(); i++) {
                JsonObject module = array.getJsonObject(i);
                // Modules keep the order they had in the JSON array.
                modules.put(module.getString("moduleName"),
                            new ModuleStatus(module));
            }
        }

        /**
         * Matches names case-insensitively by a linear scan, so "PRECHECKS" finds a stored
         * "Prechecks".
         */
        ModuleStatus getModule(String moduleName) {
            ModuleStatus mStatus = null;
            for (ModuleStatus status : modules.values()) {
                if (status.getModuleName().equalsIgnoreCase(moduleName)) {
                    mStatus = status;
                    break;
                }
            }

            // A module not yet seen is created with status 0 and stored under the name as passed,
            // so later lookups in any case reuse it.
            if (mStatus == null) {
                mStatus = new ModuleStatus(dbName, moduleName, 0);
                modules.put(moduleName, mStatus);
            }
            return mStatus;
        }

        /**
         * A new list in insertion order; adding to it does not change the job.
         */
        public List<ModuleStatus> getModules() {
            ArrayList<ModuleStatus> ret = new ArrayList<>();
            for (ModuleStatus status : modules.values()) {
                ret.add(status);
            }
            return ret;
        }

        public String getDbName() {
            return dbName;
        }

        public int getJobNo() {
            return jobNo;
        }

        public void setJobNo(int jobNo) {
            this.jobNo = jobNo;
        }

        public String getlogDirectory() {
            return this.logDirectory;
        }

        public void setlogDirectory(String logDirectory) {
            this.logDirectory = logDirectory;
        }

        public int getConNumber() {
            return conNumber;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }
    }
}
