/*
 * Pre-upgrade error check, with version fields from 10.2 up to 12.1, that builds a PL/SQL block
 * looking in v$backup for any datafile with ACTIVE status. The block prints SUCCESS when none is
 * found and FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_c", lastModified = "05/14/17", fixable = false)
public class files_backup_mode extends Check {

    public files_backup_mode(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "10.2";
        maxExcVersion = "12.1";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // rownum <= 1 stops the scan at the first active file, so rows is only ever 0 or 1.
        String checkCode = engine.assemble(
                "DECLARE",
                "rows NUMBER;",
                "BEGIN",
                "  SELECT count(1) into rows FROM v$backup  WHERE",
                "  status = 'ACTIVE' AND rownum <=1;",
                "  IF rows = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

}
