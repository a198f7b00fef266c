/*
 * Pre-upgrade warning check for a leftover sys.enabled$indexes table, with a fix-up that drops it.
 * checkCode builds a PL/SQL block that probes the table with a dynamic COUNT and prints FAILURE if
 * the probe succeeds. fixUpCode builds a block that drops the table and tolerates its absence.
 * Both return the assembled text as PL/SQL actions.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_c", lastModified = "05/14/17", fixable = true)
public class enabled_indexes_tbl extends Check {

    public enabled_indexes_tbl(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // The dynamic SELECT can only succeed if the table exists. Since any COUNT is >= 0, status
        // becomes 1 whenever the probe succeeds, even on an empty table. Any error, such as a
        // missing table, leaves status at 0 and yields SUCCESS.
        String checkCode = engine.assemble(
                "DECLARE",
                "  status  NUMBER := 0;",
                "  t_count   INTEGER;",
                "BEGIN",
                "    --",
                "    -- Check for pre-existing temporary table sys.enabled$indexes.",
                "    -- If it exists, then warn the user to DROP SYS.ENABLED$INDEXES.",
                "    --",
                "    BEGIN",
                "        EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.enabled$indexes'",
                "        INTO t_count;",
                "        IF (t_count >= 0) THEN",
                "            status := 1;",
                "        END IF;",
                "    EXCEPTION",
                "        WHEN OTHERS THEN NULL;",
                "    END;",
                "  ",
                "    IF (status = 0) THEN",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "    END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // ORA-00942 (table or view does not exist) is ignored so the fix-up still completes when
        // the table is already gone; any other error is re-raised.
        String checkCode = engine.assemble(
                "DECLARE",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'DROP TABLE sys.enabled$indexes';",
                "  EXCEPTION WHEN OTHERS THEN IF SQLCODE = -00942 THEN NULL;",
                "  ELSE RAISE; END IF;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }
}
