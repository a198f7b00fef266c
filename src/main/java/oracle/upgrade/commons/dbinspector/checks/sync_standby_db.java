/*
 * Emits a PL/SQL block that prints FAILURE when a primary database ships redo to a standby
 * destination that is not both VALID and free of gaps, and prints SUCCESS otherwise. The
 * constructor registers it as an INFO precheck usable in pluggable containers. checkCode only
 * assembles the text through engine.assemble and returns it as a PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Checks whether the standby destinations of a primary database are valid and have no gap.
 */
@CheckInfo(contact = "owner3",
        fixable = false,
        lastModified = "08/08/18")
public class sync_standby_db extends Check {

    /**
     * Constructor of the class.
     *
     * @param engine The checks engine.
     */
    public sync_standby_db(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The first two SELECT INTO statements act as guards. If no log_archive_dest parameter
        // names a SERVICE, or the database role is not PRIMARY, a guard finds no row and
        // NO_DATA_FOUND jumps to the inner handler. status then stays 0 and SUCCESS is printed
        // without the standby count ever running. The rownum <= 1 filter keeps the first guard
        // from raising TOO_MANY_ROWS when several destinations match. Only when both guards pass
        // can a nonzero count of unsynchronized STANDBY destinations set status to 1.
        String checkCode = engine.assemble(
                "DECLARE",
                "  t_null                 CHAR(1);",
                "  status                 NUMBER := 0;",
                "  unsynch_standby_count  NUMBER := 0;",
                "BEGIN",
                "  BEGIN",
                "    EXECUTE IMMEDIATE 'SELECT NULL FROM v$parameter WHERE",
                "       name LIKE ''log_archive_dest%'' AND upper(value) LIKE ''SERVICE%''",
                "       AND rownum <=1'",
                "    INTO t_null;",
                "   ",
                "    EXECUTE IMMEDIATE 'SELECT NULL FROM v$database WHERE",
                "       database_role=''PRIMARY'''",
                "    INTO t_null;",
                "   ",
                "    EXECUTE IMMEDIATE 'SELECT COUNT(*)",
                "                         FROM V$ARCHIVE_DEST_STATUS DS, V$ARCHIVE_DEST D",
                "                         WHERE DS.DEST_ID = D.DEST_ID",
                "                               AND D.TARGET = ''STANDBY''",
                "                               AND NOT (DS.STATUS = ''VALID''"
                        + " AND DS.GAP_STATUS = ''NO GAP'')'",
                "    INTO unsynch_standby_count;",
                "    IF (unsynch_standby_count > 0) THEN",
                "        status := 1;",
                "    END IF;",
                "   ",
                "  EXCEPTION",
                "      WHEN NO_DATA_FOUND THEN status := 0;",
                "  END;",
                "   ",
                "  IF (status = 0) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "   END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
