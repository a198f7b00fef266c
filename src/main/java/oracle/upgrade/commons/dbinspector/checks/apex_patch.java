/*
 * Post-upgrade check, dropped from release 18 on, that flags an APEX install which will not be
 * upgraded but is still below the target patch level. It reads the installed version and compares
 * it twice with C_APEX_VERSION_4_DOTS. It returns a #-joined finding or SUCCESS.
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
 * Check for APEX patch level when APEX is not upgraded
 *
 */

public class apex_patch extends Check
{

    public apex_patch(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        removedInRelease = "18";
        stage = Stage.POSTCHECKS;
        severity  = Severity.WARNING;
    }//constructor


    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        List<String> tmp = sql.quickSQL(conName,"select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
        if( tmp.size() == 0 ) return Action.newJavaResult("SUCCESS"); // APEX is not installed, nothing to do.

        String db_full_apex_version = tmp.get(0);
        String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
        // The two comparisons differ only in the third argument, 1 then 4. The finding needs the
        // first result to be zero or more and the second to be below zero.
        boolean apex_will_be_upgraded = Utilities.cmpVersions(db_full_apex_version, high_version_apex,1) < 0;
        boolean apex_patch_level_met  = Utilities.cmpVersions(db_full_apex_version, high_version_apex,4) >= 0;
        if (!apex_will_be_upgraded && !apex_patch_level_met){
            // Fields in order: the DB_VERSION_4_DOTS value, the target APEX version, that target
            // passed through convert_version_to_n_dots with 1, and the installed version.
            String result = engine.val("DB_VERSION_4_DOTS") + "#" + high_version_apex + "#" + Utilities.convert_version_to_n_dots(high_version_apex,1) + "#" + db_full_apex_version;
            return Action.newJavaResult(result);
        }
        return Action.newJavaResult("SUCCESS");
    }//checkCode

}//apex_patch
