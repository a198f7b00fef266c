package oracle.upgrade.autoupgrade.jobManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Runs health checks against a job's database. Each runDBMonitors call performs one recovery area
 * check, and only for databases in ARCHIVELOG mode.
 */
public class DBMonitor {

    private final Language lang = Language.getInstance();

    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;


    /* We will ignore the recovery monitor in those stages
    where recovery should not be there or not meaningful */
    private final static List<Stage> stagesToIgnore = Arrays.asList(Stage.SETUP, Stage.PREUPGRADE, Stage.GRP, Stage.DRAIN, Stage.NONCDBTOPDB);

    /**
     * Compared as a double after widening, 0.90f is about 0.8999999762. So a ratio of exactly 0.9
     * (90 used of 100) already counts as above it.
     */
    private final static float RECOVERY_REPORT_THRESHOLD = 0.90f;

    /* Whether the database runs in ARCHIVELOG mode, so the recovery area status can be monitored */
    private final boolean isRecoveryMonitorEnabled;

    /* Flag that indicates whether the recovery area is in a low space situation */
    private boolean isRecoveryFlagged = false;

    /* Keep track of the last recovery status message reported - we should clean the message only if the flag
    was previously set by this class.
     */
    private String oldRecoveryDetailMsg = "";
   
    

    /**
     * The database is queried once here, so whether monitoring is enabled is fixed for the life of
     * this object. A null or non-ARCHIVELOG result disables it.
     */
    public DBMonitor(Job job, UpgradeConfig uc, DeployMode depMode, UpgLogger logger) {
        this.job = job;
        this.uc = uc;
        this.logger = logger;

        ExecuteSql sql;
        // Every mode except UPGRADE reads the source database; UPGRADE reads the target.
        if (depMode != DeployMode.UPGRADE) {
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }

        String queryResult = sql.simpleQueryNoError("SELECT LOG_MODE from v$database;");
        isRecoveryMonitorEnabled = queryResult != null && queryResult.trim().equalsIgnoreCase("ARCHIVELOG");
    }




    public void runDBMonitors() {
        recovery_info_check();
    }




    /* Verifies the flash recovery area space. If usage goes above 90%, we flag it with a message on the
    job object and in the log */
    private void recovery_info_check() {

        // Not in ARCHIVELOG mode, dont collect the info
        if(!isRecoveryMonitorEnabled) return;

        // Stages that we dont care, we won't collect info
        if(stagesToIgnore.contains(job.getStage())) return;

        String info;
        String[] part;
        // Stages numbered before DBUPGRADE check the source database; DBUPGRADE and later check
        // the target.
        ExecutionEnv.SelectDB selectDB;

        // select DB where to check for recovery disk space usage, based on the current job stage
        if(job.getStage().getVal() < Stage.DBUPGRADE.getVal())
            selectDB = ExecutionEnv.SelectDB.SOURCE;
        else
            selectDB = ExecutionEnv.SelectDB.TARGET;

        info = flashbackSpaceInfo(uc, selectDB);
        if(info == null) return;

        // The result is expected as "limit#used". String.split drops trailing empty fields, so
        // "100#" gives one part and the check is skipped.
        part = info.split("#");
        if(part.length != 2) return;

        // everything looks okay, analyze data
        analyzeData(part[0], part[1]);
    }




    private String flashbackSpaceInfo(UpgradeConfig uc, ExecutionEnv.SelectDB selectDB) {
        try {
            return Utilities.getFlashbackSpaceInfo(uc, logger, selectDB);
        } catch (SQLException | UpgException ignored) {
            return null;
        }
    }




    private void analyzeData(String spaceLimit, String spaceUsed) {
        double space_limit;
        double space_used;
        double current_usage;

        try {
            space_limit = Double.parseDouble(spaceLimit);
            space_used = Double.parseDouble(spaceUsed);

            current_usage = recoveryDiskSpaceRemaining(space_used, space_limit);

            // equates to 90%; used in the if below to check if the area is > 90% full
            if (current_usage > RECOVERY_REPORT_THRESHOLD) {
                // While usage stays high, the message and details are rewritten on every check.
                isRecoveryFlagged = true;

                // Kept so a later drop below the threshold clears only details this class wrote.
                oldRecoveryDetailMsg = lang.txt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(), job.getDbname(), space_limit, space_used);
                logger.warn(
                        lang.entxt("DBMONITOR_RECOVERY_SPACE_LOW", job.getJobId(), job.getDbname(), space_limit, space_used),
                        oldRecoveryDetailMsg
                );


                job.setMessage(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"));
                job.setDetails(oldRecoveryDetailMsg);

            } else if (isRecoveryFlagged) {
                isRecoveryFlagged = false;

                // The message and details are cleared only if they still hold this class's text,
                // so messages set elsewhere survive.
                if(job.getMessage().equals(lang.txt("DBMONITOR_RECOVERY_SPACE_LOW_MSG"))) job.setMessage("");
                if(job.getDetails().equals(oldRecoveryDetailMsg)) job.setDetails("");
            }

        } catch (Exception e) {
            // Parse failures are only logged, and the flag keeps its previous value.
            logger.warn(lang.entxt("UNEXPECTED_IGNORABLE_ERR"), e);
        }
    }




    /**
     * Returns the used fraction of the limit, e.g. 95 used of 100 gives 0.95. A zero limit gives
     * Infinity for nonzero usage, which exceeds the threshold; 0/0 gives NaN, which never does.
     */
    private double recoveryDiskSpaceRemaining(double space_used, double space_limit) {
        return space_used / space_limit;
    }
}
