/*
 * Finds columns of tables, owned by registered SERVER schemas, whose type data is flagged by bit
 * 256 of coltype$.flags as not yet upgraded. It fixes them with ALTER TABLE ... UPGRADE INCLUDING
 * DATA. checkCode returns a PL/SQL block that prints SUCCESS or DB_VERSION_4_DOTS. fixUpCode
 * returns a block that upgrades each affected table in turn and collects per-table errors in a
 * bounded text buffer. That block prints c_failure followed by the errors, or c_success.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "cdeveloper",
        fixable = true,
        lastModified = "02/12/19"
)
public class invalid_sys_tabledata extends Check {

    /**
     * Configured as a fixable PRECHECKS check at ERROR severity, with both version bounds "NONE".
     */
    public invalid_sys_tabledata (ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        this.fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Schemas come from registry$ and registry$schemas rows in namespace SERVER, plus user$
        // entries with type# 1 and bit 256 of spare1. o.type# = 2 limits the join to tables. With
        // ROWNUM <= 1 the count is only 0 or 1, so it just tells whether any such column exists,
        // and no number is printed.
        String checkCode = engine.assemble(
                "DECLARE",
                "  query  VARCHAR2(4000);",
                "  rows   NUMBER;",
                "BEGIN",
                "  -- Use schemas from registry$ tables and from user$ (12.1)",
                "  query := 'SELECT count(1) ",
                "  FROM sys.obj$ o, sys.col$ c, sys.coltype$ t       ",
                "  WHERE BITAND(t.flags, 256) = 256 -- DATA_UPGRADED = NO  ",
                "    AND o.obj# = t.obj# AND c.OBJ# = t.obj#         ",
                "    AND c.COL# = t.col# AND t.intcol# = c.intcol#   ",
                "    AND o.type# = 2 AND o.owner# IN                 ",
                "       (SELECT schema# FROM sys.registry$ WHERE namespace = ''SERVER'' ",
                "        UNION                                         ",
                "        SELECT schema# FROM sys.registry$schemas WHERE namespace = ''SERVER''",
                "        UNION",
                "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
                "    AND ROWNUM <=1';",
                "  execute immediate query into rows;",
                "  IF rows = 0 THEN",
                "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    -- An Oracle-Supplied table needing to be upgraded has been found",
                "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                "  END IF;",
                "END;",
                "/");

        // Unlike the fix, the check only reads the dictionary and changes nothing.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * The run flag is not read. The cursor repeats the check's filter without ROWNUM and with
     * DISTINCT owner and name, so a table with several flagged columns is altered once. Each name
     * is quoted by dbms_assert.enquote_name with FALSE, which keeps its case. A failing ALTER is
     * caught in its own BEGIN block, so the loop moves on while t_took_error records that some
     * table failed. t_error is cleared after each message, so it marks only the current table.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // Messages build up in result_txt up to c_str_max, 4000 characters. When the next message
        // would pass that limit, a Too Many Tables note is added instead and the loop exits. If
        // even the note won't fit, the buffer is cut to t_len minus the note length minus one
        // before appending it. With t_len 3990 and a note of length N, 3989−N characters are kept
        // plus the note, 3989 in all.
        return Action.newPlSqlAction(engine.assemble(
                "DECLARE",
                "  t_full_name  VARCHAR2(261); -- extra for quotes and .",
                "  t_sqltxt     VARCHAR2(4000);",
                "  t_new_err    VARCHAR2(500);",
                "  t_error      BOOLEAN := FALSE;",
                "  t_took_error BOOLEAN := FALSE;",
                "  t_sqlcode    NUMBER;  -- The last sql error we took",
                "  t_len        NUMBER;",
                "  result_txt   VARCHAR2(4000);",
                "  c_str_max    NUMBER := 4000;",
                "  CURSOR t_tabs IS",
                "     SELECT DISTINCT u.name owner, o.name name",
                "     FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
                "     WHERE bitand(t.flags,256) = 256  -- NOT upgraded",
                "       AND t.intcol# = c.intcol# AND t.col# = c.col#",
                "       AND t.obj# = c.obj# AND c.obj# = o.obj#",
                "       AND o.type# = 2 AND o.owner# = u.user#",
                "       AND o.owner# IN",
                "          (SELECT distinct schema# FROM sys.registry$ WHERE NAMESPACE = 'SERVER'",
                "           UNION",
                "           SELECT DISTINCT schema# FROM sys.registry$schemas WHERE NAMESPACE = 'SERVER'",
                "           UNION",
                "           SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256);",
                "BEGIN",
                "  result_txt := '';",
                "  ",
                "  FOR tab IN t_tabs LOOP",
                "    BEGIN",
                "      t_full_name :=  dbms_assert.enquote_name(tab.owner, FALSE) || '.' ||",
                "                      dbms_assert.enquote_name(tab.name, FALSE);",
                "      EXECUTE IMMEDIATE 'ALTER TABLE ' || t_full_name || ' UPGRADE INCLUDING DATA';",
                "      EXCEPTION WHEN OTHERS THEN",
                "        t_error  := TRUE;",
                "        t_sqltxt := SQLERRM;",
                "        t_sqlcode  := SQLCODE;",
                "        t_took_error := TRUE;",
                "    END;",
                "   ",
                "    IF t_error THEN",
                "      IF result_txt IS NOT NULL THEN",
                "        -- If not the first, add a crlf",
                "        result_txt := result_txt || '\\n';",
                "      END IF;",
                "   ",
                "      t_new_err :=",
                "            '  Error upgrading: ' || t_full_name || '\\n' ||",
                "            '  Error Text:      ' || t_sqltxt || '\\n';",
                "   ",
                "      --",
                "      --  length returns NULL (and not zero) for null varchar2's",
                "      --",
                "      t_len := NVL(length(result_txt), 0);",
                "  ",
                "      IF (t_len + length (t_new_err) <= c_str_max) THEN",
                "        --",
                "        -- will fit into our buffer",
                "        --",
                "        result_txt := result_txt || t_new_err;",
                "      ELSE",
                "        t_new_err := '\\n' ||",
                "           '  *** Too Many Tables ***' || '\\n' ||",
                "           '  *** Cleanup and re-execute to see more tables *** ';",
                "        --",
                "        -- see if this will fit on the end (should be",
                "        -- shorter than the actual error)",
                "        --",
                "        IF (t_len + length (t_new_err) < c_str_max) THEN",
                "          -- Fits",
                "          result_txt := result_txt || t_new_err;",
                "        ELSE",
                "          --",
                "          -- Won't fit, cut some off and add the above error",
                "          --",
                "          result_txt := substr (result_txt, 1, t_len - length(t_new_err) - 1);",
                "          result_txt := result_txt || t_new_err;",
                "        END IF;",
                "        -- We are done.",
                "        EXIT;   -- Out of the loop",
                "      END IF;",
                "      t_error := FALSE;  -- Reset error",
                "    END IF;",
                "  END LOOP;",
                "    ",
                "  IF t_took_error THEN",
                "    DBMS_OUTPUT.PUT_LINE('c_failure');",
                "    DBMS_OUTPUT.PUT_LINE(result_txt);",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('c_success');",
                "  END IF;",
                "END;",
                "/"));
    }
}
