/*
 * Decides whether a database is in the status and open mode a deploy mode needs and, for a
 * container database, walks each listed PDB to bring it into line or drop it. runValidations picks
 * the CDB or non-CDB path from the config. Both paths read the container's status and open mode
 * from the shared Database and hand them to the subclass's checkDB. Only when that check passes
 * for a CDB does processPDBs run, removing names from the PDB list through one iterator that is
 * shared with the helpers. Subclasses supply the desired lists that isDBInProperState compares
 * against.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Iterator;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base validations to ensure the DB is ready for the selected deploy mode
 */
abstract class AbstractValidations {

    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;
    protected final UpgradeConfig uc;
    protected final DeployMode mode;
    /**
     * Set once by the subclass constructor; every status query and open command in this hierarchy
     * goes through this handle.
     */
    protected final Database database;

    AbstractValidations(UpgradeConfig uc, UpgLogger logger, DeployMode mode, Database database) {
        this.database = database;
        this.logger = logger;
        this.uc = uc;
        this.mode = mode;
    }

    /**
     * Validate the DB can be used
     */
    final boolean runValidations() {
        if (uc.isCdb()) {
            return processCDB();
        } else {
            return processNonCDB();
        }
    }

    private boolean processNonCDB() {
        DBStatus dbStatus = database.getDbStatus();
        DBOpenMode openMode = database.getDbOpenMode();
        return checkDB(dbStatus, openMode);
    }

    private boolean processCDB() {
        DBStatus dbStatus = database.getDbStatus();
        DBOpenMode openMode = database.getDbOpenMode();
        boolean status = checkDB(dbStatus, openMode);
        // PDBs are touched only after the container passes; on failure the PDB list is left as it
        // was and false is returned.
        if(status)
            processPDBs();
        return status;
    }

    private void processPDBs() {
        //We obtain the status of the PDBs
        logger.info(lang.entxt("JS_38", uc.getDbName()));
        // The iterator is handed to the helpers so they can remove the current name mid-loop with
        // Iterator.remove.
        Iterator<String> iteratorPdbs = uc.getPdbNamesList().iterator();
        while (iteratorPdbs.hasNext()) {
            //Let's collect the DB status and open mode for the database
            String conName = iteratorPdbs.next();
            DBOpenMode pdbOpenMode = getDBOpenMode(iteratorPdbs, conName);
            // Status is queried only if the open-mode lookup succeeded, because a failed lookup
            // has already removed the name; a second remove on the same element would throw
            // IllegalStateException.
            DBStatus pdbStatus = pdbOpenMode == null ? null : getDBStatus(iteratorPdbs, conName);
            if(pdbOpenMode == null || pdbStatus == null) continue; //PDB got removed
            executeModeRules(iteratorPdbs, conName, pdbStatus, pdbOpenMode);
        }
    }

    /**
     * Default PDB rules: PDB$SEED is only forced read only and never opened read write. Any other
     * PDB whose status is not desired, or that is read only, is reopened READ_WRITE and is removed
     * from the list if that fails.
     */
    void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
        boolean containerReadOnly = pdbOpenMode == DBOpenMode.READ_ONLY;
        boolean isPDBOpenInCorrectMode = desiredDBStatus().contains(pdbStatus);
        boolean isPdbSeed = conName.equalsIgnoreCase("PDB$SEED");

        if(isPdbSeed) {
            if(!containerReadOnly) {
                try {
                    database.setPdbSeedReadOnly();
                } catch (AutoUpgException e) {
                    logger.error(lang.entxt("JS_37", uc.getDbName(), e.getMessage()), e);
                    // Unlike other PDBs, a seed failure is not removed from the list; the
                    // unchecked exception propagates out of runValidations.
                    throw new IllegalStateException("Error preparing PDB$SEED");
                }
            }
            return;
        }

        if (!isPDBOpenInCorrectMode || containerReadOnly) {
            logger.info(lang.entxt("JS_36", uc.getDbName(), conName, pdbStatus.name()));
            try {
                database.dbOpenPDB(DBOpenMode.READ_WRITE, conName);
            } catch (Exception e) {
                // Any exception from the open, checked or unchecked, drops this PDB instead of
                // failing the whole database.
                removePDB(iteratorPdbs, conName, pdbOpenMode);
            }
        }
    }

    /**
     * check status validations based on each mode (upgrade/deploy/analyze)
     */
    abstract boolean checkDB(DBStatus dbStatus, DBOpenMode openMode);

    private DBStatus getDBStatus(Iterator<String> iteratorPdbs, String conName) {
        try {
            return database.getDbStatus(conName);
        } catch (AutoUpgException e) {
            operationError(iteratorPdbs, conName);
            return null;
        }
    }

    private DBOpenMode getDBOpenMode(Iterator<String> iteratorPdbs, String conName) {
        try {
            return database.getDbOpenMode(conName);
        } catch (AutoUpgException e) {
            operationError(iteratorPdbs, conName);
            return null;
        }
    }

    /**
     * Removes the current name and reports the failed lookup on standard output and in the log;
     * callers must not remove the same element again.
     */
    private void operationError(Iterator<String> iteratorPdbs, String conName) {
        iteratorPdbs.remove();
        System.out.println(lang.txt("JS_INIT_ERR", uc.getDbName(), conName));
        logger.error(lang.entxt("JS_INIT_ERR", uc.getDbName(), conName), lang.txt("JS_INIT_ERR", uc.getDbName(), conName));
    }

    final void removePDB(Iterator<String> iteratorPdbs, String conName, DBOpenMode pdbOpenMode) {
        iteratorPdbs.remove();
        System.out.println(lang.txt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), pdbOpenMode));
        logger.warn(lang.entxt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), pdbOpenMode), lang.txt("JS_PDB_NOT_AVAILABLE", conName, uc.getDbName(), pdbOpenMode));
    }

    /**
     * Reports the current state, then asks Database to open it OPEN and READ_WRITE; callers
     * re-read the state to learn whether the open worked.
     */
    final void openDBinReadWrite(DBStatus dbStatus, DBOpenMode openMode) {
        logger.info(lang.entxt("JS_25", uc.getDbName(), dbStatus.name(), mode.name()), lang.txt("JS_25", uc.getDbName(), dbStatus.name(), mode.name()));
        System.out.println(lang.txt("JS_25", uc.getDbName(), dbStatus.name(), openMode.name(), mode.name()));
        this.database.openDB(DBStatus.OPEN, DBOpenMode.READ_WRITE, uc);
    }

    abstract List<DBStatus> desiredDBStatus();
    abstract List<DBOpenMode> desiredDBOpenMode();
    /**
     * Both lists must match. For example, OPEN with READ_ONLY fails when READ_ONLY is absent from
     * the open-mode list.
     */
    final boolean isDBInProperState(DBStatus dbStatus, DBOpenMode dbOpenMode) {
        return desiredDBStatus().contains(dbStatus) && desiredDBOpenMode().contains(dbOpenMode);
    }
}
