package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Verifies, before the jobs start, that a configured database answers queries.
 */
public class PreBootDBHealth {

    private final UpgradeConfig uc;
    private final ExecuteSql sql;
    private final List<String> invDatabases = new ArrayList<>();

    public PreBootDBHealth(UpgradeConfig uc, UpgLogger logger, DeployMode mode) {
        this.uc = uc;
        // In UPGRADE mode the database runs from the target home, in the other modes from the
        // source home.
        if (mode == DeployMode.UPGRADE) {
            sql = ExecuteSql.execFromTarget(logger, uc);
        } else {
            sql = ExecuteSql.execFromSource(logger, uc);
        }
    }

    /**
     * Runs a query against the database, in CDB$ROOT for a CDB. A database that gives no answer
     * or an error is added to the invalid databases, which the caller reports.
     *
     * @return true if the database answered
     */
    public boolean verifyDatabases() {
        String conName = uc.isCdb() ? "CDB$ROOT" : null;
        String answer = sql.simpleQueryNoError(conName, "select 'open' from dual;");
        if (!"open".equals(answer)) {
            invDatabases.add(uc.getDbName());
            return false;
        }
        return true;
    }

    /**
     * @return the databases that did not answer
     */
    public List<String> getInvDatabases() {
        return invDatabases;
    }
}
