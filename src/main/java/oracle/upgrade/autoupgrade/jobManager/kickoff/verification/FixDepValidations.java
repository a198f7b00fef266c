/*
 * Deploy and fixups rules: the database must be OPEN and READ_WRITE. If it is not, one attempt is
 * made to open it that way before re-checking, and PDBs follow the base class rules.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Collections;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Validations to ensure the DB is ready to start the fixups or dep
 */
class FixDepValidations extends AbstractValidations {
    FixDepValidations(DeployMode mode, UpgradeConfig uc, UpgLogger logger) {
        super(uc, logger, mode, Database.useSource(logger, uc, Stage.SETUP.name()));
    }

    @Override
    public boolean checkDB(DBStatus dbStatus, DBOpenMode openMode) {
        // State is re-read after the open attempt, so the result reflects what the open actually
        // achieved. For example, a database found OPEN and READ_ONLY passes only if the re-read
        // shows OPEN and READ_WRITE.
        if (isDBInProperState(dbStatus, openMode)) return true;
        this.openDBinReadWrite(dbStatus, openMode);
        return isDBInProperState(this.database.getDbStatus(), this.database.getDbOpenMode());
    }

    @Override
    List<DBStatus> desiredDBStatus() {
        return Collections.singletonList(DBStatus.OPEN);
    }

    @Override
    List<DBOpenMode> desiredDBOpenMode() {
        return Collections.singletonList(DBOpenMode.READ_WRITE);
    }
}
