/*
 * Reports a daylight saving time data upgrade that has not finished. A PL/SQL block reads the
 * DST_UPGRADE_STATE property from DATABASE_PROPERTIES and prints SUCCESS only when the value is
 * NONE. Any other state is printed as the finding. The check is not fixable, so there is no
 * fix-up.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "08/08/18", 
    contact = "dev_two",
    fixable = false
)
public class pending_dst_session extends Check {

    public pending_dst_session(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = "NONE";
        this.maxExcVersion = "NONE";
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) 
            throws SQLException {
        // The property name sits inside a dynamic SQL string literal, so its quotes are doubled.
        // The printed line is the only result the block returns.
        String checkCode = engine.assemble(
            "DECLARE",
            "    DST_US_VALUE      VARCHAR2(4000) :='';",
            "BEGIN",
            "    EXECUTE IMMEDIATE 'SELECT property_value",
            "                    FROM DATABASE_PROPERTIES",
            "                    WHERE PROPERTY_NAME = ''DST_UPGRADE_STATE'''",
            "    INTO DST_US_VALUE;",
            "  ",
            "    IF DST_US_VALUE = 'NONE' THEN",
            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "    ELSE",
            "        DBMS_OUTPUT.PUT_LINE(DST_US_VALUE);",
            "    END IF;",
            "END;",
            "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

}
