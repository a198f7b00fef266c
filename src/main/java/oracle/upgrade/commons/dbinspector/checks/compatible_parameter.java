/*
 * Decides in Java whether compatible reaches the target's C_MINIMUM_COMPATIBLE, then returns a
 * fixed PL/SQL block whose IF tests a TRUE or FALSE literal. The check passes if either the
 * configured compatible or the during-upgrade pfile value reaches the minimum. The fix writes the
 * minimum, quoted, into both pfiles.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
* Reports an error unless the compatible parameter is at least the
* minimum compatible value of the target release.
*/
@CheckInfo(contact = "EMOORE", fixable = false, lastModified = "05/13/17")
public class compatible_parameter extends Check
{
  public compatible_parameter(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
    // The only check here that sets serialFixUp.
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception
  {
    String aux = "FALSE";

    // The result is null when the pfile has no compatible entry; the && below then skips the pfile
    // comparison, and only the configured value can pass. Example: configured 12.1.0 with pfile
    // '12.2.0' against a 12.2.0 minimum passes through the pfile.
    String pFileParamValue = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
    
    // The pfile value has its quotes stripped before comparing, e.g. '12.2.0' becomes 12.2.0.
    String value = engine.val("C_MINIMUM_COMPATIBLE");
    // Passes if the configured compatible or the one the pfile sets reaches the minimum
    if (Utilities.cmpVersions(engine.getUpgradeConfig().getCompatible(), value) >= 0 
        || pFileParamValue != null && Utilities.cmpVersions(pFileParamValue.replace("'",""), value) >= 0) {
      // aux is pasted verbatim as a PL/SQL boolean literal, giving IF TRUE THEN or IF FALSE THEN.
      aux = "TRUE";
    }

    // On failure the block prints a #-joined list of names instead of FAILURE; one of them,
    // C_MINIMUM_COMPATIBLE, is the key also passed to engine.val.
    String checkCode = engine.assemble(
    "DECLARE",
    "    status NUMBER;",
    "BEGIN",

        "    --",
        "    --    If we have the correct min compat and not debug and not XML",
        "    --    return success.",
        "    --",
        "    IF  " + aux + " THEN",
        "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "    ELSE",
        "      DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#C_MINIMUM_COMPATIBLE#DB_VERSION_4_DOTS');",
        "    END IF;", "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception 
  {
    String parameter = "compatible";
    String value = null;
    
    if (run)
    {      
      // Writes the minimum itself rather than the current value. A minimum of 12.2.0 becomes
      // '12.2.0' in both pfiles.
      value = "'" + engine.val("C_MINIMUM_COMPATIBLE") + "'";
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);  
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }
    return Action.newJavaFix();
  }
}
