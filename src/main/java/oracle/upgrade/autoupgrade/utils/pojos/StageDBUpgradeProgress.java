/*
 * Tracks the database upgrade stage of one job as a set of containers, each with an upgrade and a
 * compile percentage, and averages them into the stage's percentCompleted. Containers come from
 * the configuration (CDB$ROOT plus each PDB for a CDB, or the database itself otherwise) or are
 * restored from a JSON object, keyed by uppercased name. updatePDB changes one container, and
 * update then recomputes the stage figure and passes it and the time to the owning JobProgress.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.autoupgrade.dbupgrade.DbUpgThreads;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageDBUpgradeProgress extends StageProgress {

    /**
     * LinkedHashMap keeps insertion order, so getContainers lists CDB$ROOT first, then the PDBs in
     * configuration order.
     */
    protected LinkedHashMap<String, StageDBUpgradePDBProgress> pdbsProgress = new LinkedHashMap<>();
    protected String additionalInfo = "";
    protected String lastUpdateTime = "";

    public StageDBUpgradeProgress(UpgradeConfig config, JobProgress jobProgress) {
        super();
        this.stage = Stage.DBUPGRADE.name();
        this.isCDB = config.isCdb();
        this.jobProgress = jobProgress;

        // Keys are stored in uppercase, as updatePDB looks them up in uppercase.
        if (isCDB) {
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            pdbProgress.container = "CDB$ROOT";
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put("CDB$ROOT", pdbProgress);

            List<String> pdbList = config.getPdbNamesList();
            for (String pdb : pdbList) {
                pdbProgress = new StageDBUpgradePDBProgress();
                // The container field keeps the PDB name as configured and only the map key is
                // uppercased; the JSON constructor uppercases both.
                pdbProgress.container = pdb;
                pdbProgress.lastUpdateTime = Utilities.getUtcDate();
                pdbsProgress.put(pdb.toUpperCase(), pdbProgress);
            }
        } else {
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            pdbProgress.container = config.getDbName();
            pdbProgress.lastUpdateTime = Utilities.getUtcDate();
            pdbsProgress.put(config.getDbName().toUpperCase(), pdbProgress);
        }
    }

    public StageDBUpgradeProgress(JsonObject stage, JobProgress jobProgress) {
        super();
        this.stage = stage.getString("stage");
        this.jobProgress = jobProgress;
        // percentCompleted is read as a string and parsed, so a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        this.percentCompleted = Integer.parseInt(stage.getString("percentCompleted"));
        this.additionalInfo = stage.getString("additionalInfo");
        this.lastUpdateTime = stage.getString("lastUpdateTime");
        JsonArray containers = stage.getJsonArray("containers");
        for (int i = 0; i < containers.size(); i++) {
            JsonObject container = containers.getJsonObject(i);
            StageDBUpgradePDBProgress pdbProgress = new StageDBUpgradePDBProgress();
            String dbName = container.getString("container");
            pdbProgress.container = dbName.toUpperCase();
            pdbProgress.operation = container.getString("operation");
            pdbProgress.progress = container.getString("progress");
            pdbProgress.upgradePercent = container.getInt("upgradePercent");
            pdbProgress.compilePercent = container.getInt("compilePercent");
            pdbProgress.additionalInfo = container.getString("additionalInfo");
            pdbProgress.lastUpdateTime = container.getString("lastUpdateTime");
            pdbsProgress.put(dbName.toUpperCase(), pdbProgress);
        }
        // CDB status is inferred from whether a CDB$ROOT container was saved, because it is not
        // stored as a field of its own.
        this.isCDB = pdbsProgress.containsKey("CDB$ROOT");
    }

    public ArrayList<StageDBUpgradePDBProgress> getContainers() {
        ArrayList<StageDBUpgradePDBProgress> ret = new ArrayList<StageDBUpgradePDBProgress>();
        for (StageDBUpgradePDBProgress progress : pdbsProgress.values()) {
            ret.add(progress);
        }
        return ret;
    }

    /**
     * For a non-CDB the given conName is replaced by the job's database name, so any container
     * name reaches the single entry. An unknown container is skipped, but the stage percentage and
     * time are still recomputed.
     */
    public void updatePDB(String conName, String operation, String progress, int percentComplete, String additionalInfo) {
        String lastUpdateTime = Utilities.getUtcDate();
        if (!isCDB)
            conName = jobProgress.getDbName().toUpperCase();
        conName = conName.toUpperCase();
        StageDBUpgradePDBProgress pdbProgress = pdbsProgress.get(conName);
        if (pdbProgress != null) {
            pdbProgress.update(operation, progress, percentComplete, additionalInfo, lastUpdateTime);
        }
        update(lastUpdateTime);
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Example: root at upgrade 100 and compile 50, plus one PDB at 40 and 0, gives 190 / (2 * 2) =
     * 47.5, truncated to 47. With no containers the float division yields NaN, which the int cast
     * turns into 0. percentCompleted must be set before computeTotalPercentCompleted so the job
     * total sees the new figure.
     */
    public void update(String lastUpdateTime) {
        float totalComplete = 0;
        for (Map.Entry<String, StageDBUpgradePDBProgress> e : pdbsProgress.entrySet()) {
            totalComplete += e.getValue().upgradePercent + e.getValue().compilePercent;
        }
        // each container contributes an upgrade and a compile percentage
        this.percentCompleted = (int) (totalComplete / (pdbsProgress.size() * 2));
        this.jobProgress.computeTotalPercentCompleted();
        this.lastUpdateTime = lastUpdateTime;
        this.jobProgress.update(lastUpdateTime);
    }

    class StageDBUpgradePDBProgress {
        String container = "";
        String operation = "";
        String progress = "";
        int upgradePercent = 0;
        int compilePercent = 0;
        String additionalInfo = "";
        String lastUpdateTime = "";

        /**
         * Only the percentage matching the operation changes: UPGRADE_RUNNING sets upgradePercent,
         * COMPILE_RUNNING sets compilePercent, and any other operation keeps both while still
         * replacing the text fields and time. Example: a compile update of 30 on a container at
         * upgrade 100 leaves it at 100 and 30.
         */
        public void update(String operation, String progress, int percentComplete, String additionalInfo, String lastUpdateTime) {
            this.operation = operation;
            this.progress = progress;
            if (operation.equals(DbUpgThreads.UPGRADE_RUNNING))
                this.upgradePercent = percentComplete;
            else if (operation.equals(DbUpgThreads.COMPILE_RUNNING))
                this.compilePercent = percentComplete;
            this.additionalInfo = additionalInfo;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getContainer() {
            return container;
        }

        public String getOperation() {
            return operation;
        }

        public String getProgress() {
            return progress;
        }

        public int getUpgradePercent() {
            return upgradePercent;
        }

        public int getCompilePercent() {
            return compilePercent;
        }

        public String getAdditionalInfo() {
            return additionalInfo;
        }

        public String getLastUpdateTime() {
            return this.lastUpdateTime;
        }
    }
}
