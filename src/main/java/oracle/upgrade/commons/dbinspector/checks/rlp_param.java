/*
 * Handles remote_login_passwordfile in two paths. checkCode first reads the value from the pfile
 * used during upgrade. If that value is already 'EXCLUSIVE', it emits a block that just prints
 * SUCCESS without touching the database; otherwise it emits a block that queries v$parameter.
 * fixUpCode writes 'EXCLUSIVE' into both the during-upgrade and after-upgrade pfiles, so a later
 * checkCode takes the short path.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Warns if REMOTE_LOGIN_PASSWORDFILE is set to SHARED, unless the upgrade pfile
 * already sets it to EXCLUSIVE. The fixup sets it to EXCLUSIVE in the pfiles.
 */

@CheckInfo(
    contact = "checkowner3",
    fixable = true,
    lastModified = "01/07/19")
public class rlp_param extends Check {

  public rlp_param(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = true;
    minIncVersion = "11.2";
    maxExcVersion = "12.2";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    String pFileParamValue = engine.getParamFromPFile("remote_login_passwordfile", PFileScope.DURING_UPGRADE);
    String checkCode = null;
    // The match with String.equals is exact and case-sensitive and includes the single quotes. A
    // pfile value read back as EXCLUSIVE without quotes, or in lower case, therefore falls through
    // to the database query.
    String value = "'EXCLUSIVE'";
    if(pFileParamValue != null && pFileParamValue.equals(value)){
        checkCode = engine.assemble(
        "DECLARE",
        "BEGIN", 
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');", 
        "END;",
        "/");
    } else {
        // is_rlp_shared stays 0 when the SELECT finds no row, because WHEN OTHERS swallows
        // NO_DATA_FOUND along with every other error. So a missing parameter, a value other than
        // SHARED, or a failed query all print SUCCESS; only SHARED sets it to 1 and prints
        // FAILURE.
        checkCode = engine.assemble(
                "DECLARE",
                "  is_rlp_shared    NUMBER := 0;",
                "BEGIN",
                "   ",
                "  BEGIN",
                "    EXECUTE IMMEDIATE",
                "     'SELECT 1 FROM sys.v$parameter WHERE upper(name) = ''REMOTE_LOGIN_PASSWORDFILE'' AND upper(value) = ''SHARED''' INTO is_rlp_shared;",
                "  EXCEPTION",
                "    WHEN OTHERS THEN NULL;",
                "  END;",
                "  ",
                "  IF (is_rlp_shared = 0)",
                "  THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  END IF;",
                "END;",
                "/");
    }
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    String parameter = "remote_login_passwordfile";
    String value ="'EXCLUSIVE'";
    // When run is false, no pfile is written and only the Java fix action is returned.
    if (run) {
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }

    return Action.newJavaFix();
  }
}
