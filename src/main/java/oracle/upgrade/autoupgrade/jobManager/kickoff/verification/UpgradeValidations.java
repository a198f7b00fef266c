/*
 * Upgrade rules: the database reached through Database.useTarget must be OPEN_MIGRATE and
 * READ_WRITE. If it is not, it is opened once and re-checked. Each PDB that is not OPEN_MIGRATE,
 * the seed included, is opened for upgrade, and a failure drops it from the list.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Validations to ensure the DB is ready to start the upgrade
 */
class UpgradeValidations extends AbstractValidations {
    UpgradeValidations(DeployMode mode, UpgradeConfig uc, UpgLogger logger) {
        super(uc, logger, mode, Database.useTarget(logger, uc, Stage.SETUP.name()));
    }

    @Override
    boolean checkDB(DBStatus dbStatus, DBOpenMode openMode) {
        if (this.isDBInProperState(dbStatus, openMode)) return true;
        // One open attempt is made, and the verdict comes only from re-reading the status and mode
        // afterwards.
        this.openDBinReadWrite(DBStatus.OPEN_MIGRATE, DBOpenMode.READ_WRITE);
        return isDBInProperState(database.getDbStatus(), this.database.getDbOpenMode());
    }

    @Override
    public void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
        boolean isPDBOpenInCorrectMode  = desiredDBStatus().contains(pdbStatus);
        boolean isPdbSeed = conName.equalsIgnoreCase("PDB$SEED");

        // For the seed, this open sits outside any try, so an exception here propagates instead of
        // removing the seed; the block below then issues the open again.
        if(isPdbSeed && !isPDBOpenInCorrectMode) {
            database.dbOpenPdbForUpgrade("PDB$SEED");
        }

        // Only the status is tested here, so a PDB already OPEN_MIGRATE is left alone whatever its
        // open mode.
        if(!isPDBOpenInCorrectMode) {
            logger.info(lang.entxt("JS_36", uc.getDbName(), conName, pdbStatus.name()));
            try {
                database.dbOpenPdbForUpgrade(conName);
            } catch (Exception e) {
                this.removePDB(iteratorPdbs, conName, pdbOpenMode);
            }
        }
    }

    @Override
    List<DBStatus> desiredDBStatus() {
        return Collections.singletonList(DBStatus.OPEN_MIGRATE);
    }

    @Override
    List<DBOpenMode> desiredDBOpenMode() {
        return Collections.singletonList(DBOpenMode.READ_WRITE);
    }
}
