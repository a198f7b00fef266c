/*
 * Pre-upgrade warning check for a registered EM component. checkCode emits a PL/SQL block that
 * counts sys.registry$ rows with cid 'EM' and prints SUCCESS on zero or a report token otherwise.
 * fixUpCode returns a reference to the emremove.sql script as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_b",  lastModified = "05/14/17", fixable = true)
public class em_present extends Check {

    public em_present(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "12.1.0.1";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Rows whose status is 99 or 8 are left out of the count, so only an EM entry in some
        // other status raises the warning.
        String checkCode = engine.assemble(
                "DECLARE",
                "rows number;",
                "BEGIN",
                "  SELECT count(1) into rows FROM sys.registry$ WHERE cid='EM'",
                "  AND status NOT IN (99,8);",
                "  IF rows = 0 THEN",
                "    -- EM not here.",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // When run is false the action text is the literal <JOB_TMP_DIRECTORY> placeholder path;
        // when true it becomes a SQL*Plus @@ include of the path returned by getPathToFixUpScript.
        String emremove = "<JOB_TMP_DIRECTORY>/emremove.sql";
        if (run)
            emremove = "@@" + engine.getPathToFixUpScript("emremove.sql");

        return Action.newPlSqlAction(emremove);
    }
}
