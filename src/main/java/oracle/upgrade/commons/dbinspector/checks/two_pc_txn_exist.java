/*
 * Flags, at error severity, any pending two-phase-commit transaction recorded in
 * sys.dba_2pc_pending. The constructor sets the check's properties, and checkCode returns a PL/SQL
 * block that prints SUCCESS when no pending row exists and FAILURE otherwise.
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
    lastModified = "12/07/18"
)
public class two_pc_txn_exist extends Check {

  public two_pc_txn_exist(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;

  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The rownum <= 1 filter caps the count at one row, so the query can stop at the first pending
    // entry and rows is always 0 or 1.
    String checkCode = engine.assemble(
      "DECLARE",
      "rows   NUMBER;",
      "BEGIN",
      "  SELECT count(1) into rows FROM sys.dba_2pc_pending",
      "  WHERE rownum <=1;",
      "  IF rows = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }

}
