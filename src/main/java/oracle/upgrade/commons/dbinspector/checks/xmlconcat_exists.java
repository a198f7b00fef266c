/*
 * Fails an error-level precheck when a PUBLIC synonym named XMLCONCAT exists, and supplies a fixup
 * that drops it. checkCode counts the matching dba_objects rows and prints FAILURE for any.
 * fixUpCode issues DROP PUBLIC SYNONYM and ignores the error mapped to no_synonym.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_beta",
    fixable = true,
    lastModified = "03/25/2019"
)
public class xmlconcat_exists extends Check {

  public xmlconcat_exists(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "19";
    introducedInRelease = "12.2";
    removedInRelease = "19";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // Any error from the dynamic count is swallowed and leaves xmlconcat_count at its initial 0,
    // so the block then prints SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "  xmlconcat_count NUMBER := 0;",
      "BEGIN",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "       'select count(*) from dba_objects where object_name = ''XMLCONCAT''",
      "           and object_type=''SYNONYM'' and owner=''PUBLIC'''",
      "       INTO xmlconcat_count;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN NULL;",
      "  END;",
      "",
      "  IF (xmlconcat_count = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // The same block is returned whether or not run is set. Ignoring no_synonym lets the drop
    // complete quietly when the synonym is already absent.
    String checkCode = engine.assemble(
      "DECLARE",
      "  no_synonym EXCEPTION;",
      "  PRAGMA EXCEPTION_INIT(no_synonym, -1432);",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'DROP public synonym xmlconcat';",
      "EXCEPTION WHEN no_synonym then null;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

}
