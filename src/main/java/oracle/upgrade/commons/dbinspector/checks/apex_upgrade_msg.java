/*
 * Informational pre-upgrade check, dropped from release 18 on. It reports when the installed APEX
 * version compares below the target APEX version, with the comparison's third argument set to 1.
 * It reads the SERVER registry row for APEX and returns SUCCESS when there is none.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact       = "rlindqvist",
        fixable       = false,
        lastModified  = "12/07/18"
)
/**
 * Informs the user when the installed APEX major release is older than the target APEX release.
 *
 */

public class apex_upgrade_msg extends Check
{

    public apex_upgrade_msg(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        removedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity  = Severity.INFO;
    }//constructor


    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        List<String> tmp = sql.quickSQL(conName, "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");


        if(tmp.size() == 0) return Action.newJavaResult("SUCCESS"); // APEX is not installed, nothing to do.
        String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
        String db_full_apex_version = tmp.get(0);
        // This is the same test apex_patch calls apex_will_be_upgraded, so a negative result makes
        // this check report while keeping apex_patch silent.
        boolean apex_will_be_upgraded = Utilities.cmpVersions(db_full_apex_version,high_version_apex,1) < 0;

        if(apex_will_be_upgraded) {
            // Returned as "installed#target", for example 5.0.4.00.12#5.1.3.00.05.
            String result = db_full_apex_version+"#"+high_version_apex;
            return Action.newJavaResult(result);
        }
        return Action.newJavaResult("SUCCESS");
    }//checkCode

}//apex_upgrade_msg
