/*
 * Fails an error-level precheck when sys.obj$ holds an AUDSYS-owned object named AUD$UNIFIED that
 * passes the query's type, namespace and flag filters. It also supplies a fixup that drops
 * AUDSYS.AUD$UNIFIED.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_gamma",
    fixable = true,
    lastModified = "08/08/18"
)
public class uniaud_tab extends Check {

  public uniaud_tab(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // Doubled single quotes escape the quotes inside the dynamic SQL literal. The bitand test
    // excludes objects whose flags carry that bit, and ROWS counts the objects that remain, so any
    // nonzero count prints FAILURE.
    String checkCode = engine.assemble(
      "DECLARE",
      "ROWS NUMBER;",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.obj$ o WHERE o.NAME = ''AUD$UNIFIED''",
      "    and ((o.namespace = 1 or o.type# = 2) and o.type# != 19) and o.owner# IN ",
      "    (select u.user# from sys.user$ u where u.name = ''AUDSYS'') ",
      "    and (bitand(o.flags, 4194304) != 4194304)' INTO ROWS;",
      "  IF ROWS = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  else",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // Only SQLCODE -942 is swallowed. Any other failure of the drop is re-raised out of the block.
    String checkCode = engine.assemble(
      "DECLARE",
      "BEGIN",
      " EXECUTE IMMEDIATE 'DROP TABLE AUDSYS.AUD$UNIFIED';",
      " EXCEPTION WHEN OTHERS THEN IF SQLCODE = -00942 THEN NULL;",
      " ELSE RAISE; END IF;",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }

}
