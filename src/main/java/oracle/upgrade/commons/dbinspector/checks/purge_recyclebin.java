/*
 * Blocks the upgrade while the recycle bin holds objects. The block counts rows in sys.recyclebin$
 * and prints SUCCESS for zero, or the row count otherwise. The fix purges DBA_RECYCLEBIN.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "08/08/18",
    fixable = true,
    contact = "dev_one"
)
public class purge_recyclebin extends Check {

    public purge_recyclebin(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = "NONE";
        this.maxExcVersion = "NONE";
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
        this.serialFixUp = true;
        this.weight = 127;
    }


    @Override
    public Action checkCode(String oh, String conName) {
        // The count goes through EXECUTE IMMEDIATE, so sys.recyclebin$ is resolved only when the
        // block runs. A non-zero count, such as 42, is printed as the finding text.
        String checkCode = engine.assemble(
            "DECLARE",
            "  obj_count NUMBER;",
            "BEGIN",
            "   EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM sys.recyclebin$'",
            "     INTO obj_count;",
            "  IF (obj_count = 0) THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE(obj_count);",
            "  END IF;",
            "END;",
            "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The fix is a single SQL statement ended by "/", not a DECLARE block, even though it is
        // wrapped as a PL/SQL action.
        String fixUpCode = engine.assemble(
            "PURGE DBA_RECYCLEBIN",
            "/"
        );
        return Action.newPlSqlAction(fixUpCode);
    }


}
