/*
 * Post-upgrade warning check that builds a PL/SQL block counting the rows of
 * sys.dba_logstdby_eds_tables and returns it as a PL/SQL action; the block prints SUCCESS when the
 * count is zero and a report token otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_a", lastModified = "07/24/18", fixable = false)
public class eds_exists extends Check {

    public eds_exists(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "19.1";
        introducedInRelease = "19";
        stage = Stage.POSTCHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
        // The count runs through EXECUTE IMMEDIATE with WHEN OTHERS swallowed, so if the view is
        // absent or unreadable t_count stays at 0 and the block prints SUCCESS.
        String checkCode = engine.assemble(
        "DECLARE",
        "  t_count NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM sys.dba_logstdby_eds_tables'",
        "   INTO t_count;",
        "  EXCEPTION",
        "     WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  IF (t_count = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_HIGH_VERSION_0_DOTS');",
        "  END IF;",
        "END;",
        "/");

        return Action.newPlSqlAction(checkCode);
    }
}
