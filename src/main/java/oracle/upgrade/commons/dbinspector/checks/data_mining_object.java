/*
 * Pre-upgrade informational check that prints FAILURE when any data mining model listed in
 * modeltab$ sits in a tablespace other than SYSTEM or SYSAUX, and SUCCESS otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "DEVA",
    fixable = false,
    lastModified = "05/13/17"
  )
public class data_mining_object extends Check {
  public data_mining_object(ChecksEngine engine) {
    super(engine);
    PDBCompatible           = true;
    fixable                 = false;
    minIncVersion           = "NONE";
    maxExcVersion           = "NONE";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.INFO;
  }

  public Action checkCode(String oh, String conName) throws SQLException {
    // Models are tied to tablespaces by joining modeltab$.obj# to sys_objects.object_id and its
    // ts_number to ts$.ts#. Because rownum <= 1 stops at the first match, rows is only ever 0 or
    // 1, and that value alone picks the branch.
    String checkCode = engine.assemble(
      "DECLARE",
      "rows number;",
      "BEGIN",
      "  select count(1) into rows from modeltab$ m,  ts$ t, sys_objects s  ",
      "  where m.obj#=s.object_id and s.ts_number=t.ts#",
      "  and t.name not in ('SYSTEM','SYSAUX')",
      "  and rownum <=1;",
      "  ",
      "  IF rows=0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    -- There are data mining objects in the database",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }
}
