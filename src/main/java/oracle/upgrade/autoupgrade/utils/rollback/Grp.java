package oracle.upgrade.autoupgrade.utils.rollback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageGRPProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class Grp extends BackBone {

    /**
     * Language object for message output.
     */
    private final Language lang;
    /**
     * Context configuration for the current upgrade configuration.
     */
    private final UpgradeConfig uc;
    /**
     * Logger reference for all logging/output.
     */
    private final UpgLogger logger;
    /**
     * SQL execution reference for running all SQL.
     */
    private final ExecuteSql sql;
    /**
     * Reference to ManageStatus, which has all configuration and status
     */
    private final ManageStatus manageStatus;
    /**
     * The name of the guaranteed restore point (GRP) that is created.
     */
    private final String grpName;
    /**
     * Reference to the progress for the current job
     */
    private final AutoJobProgress progress;
    /**
     * Reference to the stage progress for the GRP stage
     */
    private final StageGRPProgress grpProgress;

    public Grp(UpgradeConfig uc, UpgLogger logger, int jobId, boolean useSource) {
        this.lang = Language.getInstance();
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.manageStatus = ManageStatus.getInstance();
        if (useSource) {
            sql = ExecuteSql.execFromSource(logger, uc);
        } else {
            sql = ExecuteSql.execFromTarget(logger, uc);
        }
        // The name depends only on the database name, so createGRP, dropGRP and restoreGRP on any
        // instance for the same database all refer to the same restore point.
        this.grpName = "AUTOUPGRADE_221145114461854_" + uc.getDbName();
        // The job is looked up by database name and may be absent; progress and grpProgress are
        // then null, and updateProgress does nothing.
        this.progress = (AutoJobProgress) this.manageStatus.getManageProgress().getProgress().getJob(uc.getDbName());
        if (this.progress != null) {
            this.grpProgress = (StageGRPProgress) this.progress.getStageProgress(Stage.GRP.name());
        } else {
            this.grpProgress = null;
        }
    }

    /**
     * Creates a guaranteed restore point (GRP) for a database. The name
     * of the GRP is a fixed prefix followed by the database name. Any
     * existing GRP with the same name is dropped first.
     *
     * @param conName either CDB$ROOT for a cdb or PDB name
     * @throws AutoUpgException exception thrown if the GRP is not created
     */
    public void createGRP(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Stage progress is reset to 0 before any check, so a failure in the checks leaves it at
        // 0.
        updateProgress(0, "");
        // The name is upper-cased so it matches "CDB$ROOT" and so addGrpName and rmGrpName use the
        // same key for the container.
        conName = conName.toUpperCase();
        if (!isDbReadyToCreateGrp(conName)) {
            throw new AutoUpgException(Constants.ERROR1402);
        }
        // Dropping first keeps CREATE from failing on a restore point of the same name left by an
        // earlier run.
        if (!dropGRP(conName)) {
            throw new AutoUpgException(Constants.ERROR1403);
        }

        String sqlCode = "CREATE RESTORE POINT " + grpName + " GUARANTEE FLASHBACK DATABASE;";
        try {
            this.sql.quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_CREATION_FAILED", conName), e, lang.txt("GRP_CREATION_FAILED", conName));
            logger.debug(lang.entxt("SQLEXCEPTION") + e.getMessage());
            updateDetails(lang.txt("GRP_CREATION_FAILED", conName));
            updateProgress(0, e.getMessage());
            // The JSON status uses 1 for failure and 0 for success, while updateProgress above
            // uses 0 and 1 the other way round. Keep each as it is.
            this.manageStatus.writeJsonStatus(logger, this.uc.getDbName().toUpperCase(),
                    Stage.GRP.name(), 1, null, lang.entxt("GRP_CREATION_FAILED", conName), lang.txt("NONE"), lang.txt("NONE"), true, e.getMessage());
            throw new AutoUpgException(Constants.ERROR2000);
        }
        logger.info(lang.entxt("GRP_ADD", grpName, getJob().getJobId()));
        // The name is recorded only after CREATE has succeeded, so a failed create leaves no entry
        // behind.
        addGrpName(conName, grpName);
        updateProgress(1, "");
        this.manageStatus.writeJsonStatus(logger, this.uc.getDbName().toUpperCase(),
                Stage.GRP.name(), 0, null, lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false, lang.txt("NONE"));

        logger.info(lang.entxt("GRP_CREATION_SUCCESSFUL", conName, grpName), lang.txt("GRP_CREATION_SUCCESSFUL", conName, grpName));
        updateDetails(lang.txt("GRP_CREATION_SUCCESSFUL"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Returns a list of the current restore points in a database. This
     * information is for debugging/reporting only.
     *
     * @return The list of restore points
     */
    private List<String> getGrps() {
        // This runs with no container name. A SQLException gives an empty list, because the result
        // is only logged.
        String query = "select name from v$restore_point order by time asc;";
        List<String> result = new ArrayList<>();
        try {
            result = this.sql.quickSQL(null, query);
        } catch (SQLException e) {
            logger.error(lang.entxt("SQLEXCEPTION"));
            logger.debug(e.getMessage());
        }
        return result;
    }

    /**
     * Restores a database to a specified GRP in addition to restoring
     * any pdbs to a specified GRP if a CDB.
     *
     * @param conName CDB$ROOT for a cdb, or PDB name
     * @throws AutoUpgException exception thrown if the database cannot be restored
     */
    void restoreGRP(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("REST_GRPS_FOUND", getGrps().toString(), getJob().getJobId(), uc.getDbName()));
        String recoverSql = "flashback database to restore point " + grpName + ";";
        try {
            // An AutoUpgException from this check is not caught by the SQLException handler. It
            // propagates as is, with its own error code.
            if (!isDbReadyToRestoreGrp(uc, conName)) {
                throw new AutoUpgException(Constants.ERROR2002);
            }
            this.sql.quickSQL(conName, recoverSql, 3600000L);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_RECOVER_FAILED"), e, lang.txt("GRP_RECOVER_FAILED"));
            logger.debug(lang.entxt("GRP_RECOVER_FAILED"));
            throw new AutoUpgException(Constants.ERROR2002);
        }
        logger.info(lang.entxt("GRP_RECOVER_SUCCESSFUL", conName, grpName), lang.txt("GRP_RECOVER_SUCCESSFUL", conName, grpName));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Pre-restore checks which are used to verify whether the database
     * is in the correct status to be restored. For non-CDBs, the db must
     * be in mount status. For CDBs, the CDB$ROOT must be in read write
     * mount, and the PDBs must be in mount status
     *
     * @param uc     Upgrade configuration
     * @param conName either CDB$ROOT for cdb or PDB name
     * @return whether or not the database is ready to be restored
     * @throws AutoUpgException exception thrown if the database is not ready
     */
    private boolean isDbReadyToRestoreGrp(UpgradeConfig uc, String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));

        // In a CDB, only CDB$ROOT may be restored. Any other container name is rejected here.
        if (uc.isCdb() && !conName.equals("CDB$ROOT")) {
            throw new AutoUpgException(Constants.ERROR2003);
        }
        // The state is always read through the source-side Database, even when this instance runs
        // its SQL against the target.
        Database database = Database.useSource(this.logger, uc, getJob().getStageName());
        DBStatus dbStatus = database.getDbStatus();

        // The whole database must be MOUNTED, not open, before FLASHBACK DATABASE can run.
        if (dbStatus != DBStatus.MOUNTED) {
            logger.warn(lang.entxt("GRP_RECOVER_INV_DB_SATE", conName), lang.txt("GRP_RECOVER_INV_DB_SATE", conName));
            logger.debug(conName + " is not ready to recover");
            logger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR2003);
        }

        if (uc.isCdb() && (uc.isContainerPDB(conName) || conName.equals("PDB$SEED"))) {
            DBOpenMode rootStatus;
            DBStatus conStatus;

            try {
                rootStatus = database.getDbOpenMode();
                conStatus = database.getDbStatus(conName);
            } catch (AutoUpgException e) {
                logger.error(lang.entxt("INVALID_CONTAINER", conName), lang.txt("INVALID_CONTAINER", conName));
                throw new AutoUpgException(Constants.ERROR2003);
            }
            logger.debug("CDB$ROOT [" + rootStatus + "] " + conName + "[" + conStatus + "]");
            if ((rootStatus != DBOpenMode.READ_WRITE || conStatus != DBStatus.MOUNTED)) {
                logger.warn(lang.entxt("GRP_RECOVER_INV_SATE", rootStatus, conName, conStatus));
                logger.info(lang.entxt("STOP"));
                throw new AutoUpgException(Constants.ERROR2003);
            }

        }
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * Drop the existing GRP, if defined. This step is to ensure that
     * we don't take up extra disk space that we don't need.
     *
     * @param conName either CDB$ROOT for cdb, or PDB name
     * @return whether or not the GRP was removed
     * @throws AutoUpgException exception thrown if the GRP cannot be removed
     */
    public boolean dropGRP(String conName) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        conName = conName.toUpperCase();
        // The block swallows only SQLCODE -38780, a missing restore point, so dropping an absent
        // GRP counts as success. Every other error is re-raised and reaches the catch below as a
        // SQLException.
        String sqlCode = String.join("\n",
                "BEGIN",
                "   EXECUTE IMMEDIATE 'DROP RESTORE POINT " + grpName + "';",
                "EXCEPTION WHEN OTHERS THEN",
                "   IF SQLCODE = -38780 THEN",
                "     NULL;-- RESTORE POINT DOES NOT EXIST.",
                "   ELSE",
                "     RAISE;",
                "   END IF;",
                "END;",
                "/");
        try {
            this.sql.quickSQL(conName, sqlCode);
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_REMOVAL_FAILED", conName, grpName), e, lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            updateMessage(lang.txt("GRP_REMOVAL_FAILED", conName, grpName));
            throw new AutoUpgException(Constants.ERROR2001);
        }
        // The name is cleared even when no restore point existed, so the recorded names follow the
        // database.
        rmGrpName(conName);

        logger.info(lang.entxt("GRP_REMOVAL_SUCCESSFUL", conName, grpName), lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        updateDetails(lang.txt("GRP_REMOVAL_SUCCESSFUL", conName, grpName));
        logger.info(lang.entxt("STOP"));
        // This always returns true, because every failure throws ERROR2001 instead.
        return true;
    }

    /**
     * Pre-requisite checks to be run before a GRP is created.
     *
     * @param conName either CDB$ROOT for cdb, or PDB name
     * @return whether or not the database is ready to be backed up
     */
    private boolean isDbReadyToCreateGrp(String conName) {
        // Archive mode is checked first, and the FRA query runs only if it passes. Each check logs
        // its own error, and either failing makes createGRP throw ERROR1402.
        if (!isDbInArchiveMode(conName)) {
            return false;
        }
        return isRecoveryFileDest(conName);
    }

    /**
     * Verifies whether or not a database is in archive mode.
     *
     * @param conName either CDB$ROOT for cdb, or PDB name
     * @return boolean of whether or not the DB is in archive mode
     */
    private boolean isDbInArchiveMode(String conName) {
        String sqlCode = "select log_mode from v$database;";
        // A null result, for example from a query that did not run, counts as not in ARCHIVELOG
        // mode. The match is exact and case-sensitive.
        String log_mode = this.sql.simpleQueryNoError(conName, sqlCode);
        boolean isRetStat;
        if (log_mode == null || !log_mode.equals("ARCHIVELOG")) {
            isRetStat = false;
            logger.error(lang.entxt("GRP_IS_NOT_READY_TO_BE_CREATED"), lang.txt("GRP_IS_NOT_READY_TO_BE_CREATED"));
        } else {
            isRetStat = true;
        }
        return isRetStat;
    }


    /**
     * Checks the recovery file dest for the database. All flashback
     * files are stored in the FRA, so there must be a FRA in order to
     * create a GRP.
     *
     * @param conName either CDB$ROOT for cdb, or PDB name
     * @return whether or not a FRA is available
     */
    private boolean isRecoveryFileDest(String conName) {

        String sqlCode = "select count(*) FROM V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
        String recoveryFileDest = this.sql.simpleQueryNoError(conName, sqlCode);
        boolean isRetStat;
        // The count comes back as text, so "0" means no recovery destination is set, and null
        // counts the same as "0".
        if (recoveryFileDest == null || recoveryFileDest.equals("0")) {
            logger.error(lang.entxt("GRP_NO_RECOVERY_FILE_DEST"), lang.txt("GRP_NO_RECOVERY_FILE_DEST"));
            isRetStat = false;
        } else {
            isRetStat = true;
        }
        return isRetStat;
    }

    /**
     * Being used by GRP to update the progress. It marks GRP as the
     * current stage of the job and updates the GRP stage progress.
     *
     * @param status status of the GRP stage
     * @param additionalInfo extra information stored with the status
     */
    private void updateProgress(int status, String additionalInfo) {
        // The current stage is set only when the job exists. The stage entry can still be missing,
        // in which case only the current stage changes.
        if (this.progress != null) {
            this.progress.setCurrentStage(Stage.GRP.toString());
            if (grpProgress != null) {
                grpProgress.update(status, additionalInfo);
            }
        }
    }

    /**
     * Mechanism to stop any running sql during an interrupt
     */
    public void killSwitch() {
        // This stops every statement started through this ExecuteSql, not only the GRP statements.
        this.sql.stopAllSql();
    }


}
