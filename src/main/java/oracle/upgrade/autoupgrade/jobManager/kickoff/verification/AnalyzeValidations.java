/*
 * Analyze-mode rules: a database reached through Database.useSource passes if it is OPEN in
 * READ_WRITE or READ_ONLY mode, and no attempt is made to change its state.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Arrays;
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
 * Validations to ensure the DB is ready to start the analyze
 */
class AnalyzeValidations extends AbstractValidations {
    AnalyzeValidations(DeployMode mode, UpgradeConfig uc, UpgLogger logger) {
        super(uc, logger, mode, Database.useSource(logger, uc, Stage.SETUP.name()));
    }

    @Override
    public boolean checkDB(DBStatus dbStatus, DBOpenMode openMode) {
        // Read only is acceptable for analysis; it is only logged, never corrected.
        if(openMode == DBOpenMode.READ_ONLY) {
            logger.info(lang.entxt("JS_35", uc.getDbName(), openMode, mode.name()));
        }
        return isDBInProperState(dbStatus, openMode);
    }

    /**
     * Replaces the base rules: no PDB is reopened and PDB$SEED gets no special handling. Any PDB
     * whose status is not OPEN is removed from the list, whatever its open mode.
     */
    @Override
    public void executeModeRules(Iterator<String> iteratorPdbs, String conName, DBStatus pdbStatus, DBOpenMode pdbOpenMode) {
        boolean isPDBOpenInCorrectMode  = desiredDBStatus().contains(pdbStatus);
        if (!isPDBOpenInCorrectMode ) {
            this.removePDB(iteratorPdbs, conName, pdbOpenMode);
        }
    }

    @Override
    List<DBStatus> desiredDBStatus() {
        return Collections.singletonList(DBStatus.OPEN);
    }

    @Override
    List<DBOpenMode> desiredDBOpenMode() {
        // Either open mode passes, so for a CDB only the status decides the result.
        return Arrays.asList(DBOpenMode.READ_WRITE,DBOpenMode.READ_ONLY);
    }
}
