/*
 * Warns when a database user named XBRLSYS exists in sys.user$. checkCode returns a PL/SQL block
 * that prints FAILURE for one or more such users and SUCCESS otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_alpha",
    fixable = false,
    lastModified = "08/08/18"
)
public class xbrl_version extends Check {

  public xbrl_version(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion = "11.2";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;

  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The count runs through EXECUTE IMMEDIATE, and the doubled quotes become single quotes around
    // XBRLSYS inside the dynamic statement.
    String checkCode = engine.assemble(
      "DECLARE",
      "ROWS NUMBER;",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.user$ WHERE name=''XBRLSYS'''",
      "  INTO ROWS;",
      "  IF ROWS = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

}
