/*
 * Pre-upgrade error check evaluated in Java instead of a PL/SQL block. It applies only when
 * restoration is enabled and then needs both a recovery file destination and a non-zero
 * DB_RECOVERY_FILE_DEST_SIZE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_i", lastModified = "02/28/19", fixable = false)
public class flash_recovery_area_setup extends Check{

    public flash_recovery_area_setup(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
        allowNextStage = true;
    }

    /*
     * Passes when restoration is not enabled; otherwise requires a recovery area
     * destination and a non-zero recovery area size.
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        if(uc.isRestoration() == false) return Action.newJavaResult("SUCCESS");
        // Each result is the first element of the returned list, cast to String and compared with
        // the text "0". Example: a destination count of "1" and a size of "0" give FAILURE.
        String results = (String) sql.quickSQL(conName, "select count(*) FROM V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;").get(0);
        String recoverSize = (String) sql.quickSQL(conName, "select VALUE bytes from v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';").get(0);
        if(results.equals("0") || recoverSize.equals("0")) return Action.newJavaResult("FAILURE");
        return Action.newJavaResult("SUCCESS");
    }
}
