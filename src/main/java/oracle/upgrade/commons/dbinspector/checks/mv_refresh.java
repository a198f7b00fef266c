/*
 * Warns when materialized views are not current before upgrade. It runs one PL/SQL block that
 * counts three things: views in all_mviews whose staleness is not FRESH, rows in sys.sumdelta$,
 * and views matched by a flag test on sys.sum$ joined to sys.obj$ and sys.user$. Each count runs
 * in its own block whose handler drops every error and leaves that count at 0. So a query that
 * fails counts as nothing found. The block prints SUCCESS only when all three counts are zero, and
 * FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>Checks if there are any stale materialized views or 
 * outstanding DMLs that have not been propagated, 
 * or materialized views that are being refreshed.</p>
 */
@CheckInfo(contact = "devc", fixable = false, lastModified = "11/16/18")
public class mv_refresh extends Check {

  public mv_refresh(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // Inside the dynamic SQL string the quotes around FRESH are doubled, so they read as one quote
    // each when the statement runs.
    String checkCode = engine.assemble(
        "DECLARE",
        "  num_notfresh_mvs    NUMBER := 0;",
        "  num_sumdelta_rows   NUMBER := 0;",
        "  num_refinprog_mvs   NUMBER := 0;",
        "BEGIN",
        "  ",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from (select mview_name from all_mviews where staleness",
        "      <> ''FRESH'')' into num_notfresh_mvs;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from sys.sumdelta$' into num_sumdelta_rows;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'select count(*) from",
        "      (SELECT u.name owner, o.name mview_name",
        "      FROM sys.obj$ o, sys.user$ u, sys.sum$ s",
        "      WHERE o.type# = 42 AND o.owner# = u.user# and s.obj# = o.obj#",
        "            and bitand(s.mflags, 8) = 8)' into num_refinprog_mvs;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  IF (num_notfresh_mvs = 0 AND num_sumdelta_rows = 0 AND num_refinprog_mvs = 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  END IF;",
        "  ",
        "END;",
        "/"
    );
    // The script ends with a lone '/' line, the usual terminator for an anonymous PL/SQL block.
    return Action.newPlSqlAction(checkCode);
  }
}
