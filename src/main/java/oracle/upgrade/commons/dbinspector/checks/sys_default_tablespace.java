/*
 * Checks, and can reset, the default tablespace of the SYS and SYSTEM users through two PL/SQL
 * blocks. checkCode emits a block that reads both defaults from dba_users and prints SUCCESS only
 * when both are SYSTEM. fixUpCode emits a block that alters whichever of the two users differs and
 * prints what it changed. Neither method runs the SQL itself. The fixup re-reads the current
 * values, so it shares no state with the check.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This script checks whether the default tablespaces are set to SYSTEM
 * for the SYS and SYSTEM users.
 *
 */
@CheckInfo(contact = "owner3",
        fixable = true,
        lastModified = "08/29/18")
public class sys_default_tablespace extends Check {

    /**
     * Registers a WARNING precheck allowed in pluggable containers. It is flagged fixable in both
     * this field and the CheckInfo annotation, so the two should stay in agreement.
     */
    public sys_default_tablespace(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // Each SELECT INTO expects exactly one dba_users row. When the comparison fails, the block
        // prints one report line instead of FAILURE: two tokens followed by the SYS and SYSTEM
        // defaults, all separated by #. For example, with SYS on USERS the line ends in
        // #USERS#SYSTEM.
        String checkCode = engine.assemble(
                "DECLARE",
                "  t_ts1       VARCHAR2(30);",
                "  t_ts2       VARCHAR2(30);",
                "  status      NUMBER;",
                "BEGIN",
                "  ",
                "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users"
                        + " WHERE username = ''SYS'''",
                "  INTO t_ts1;",
                "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users"
                        + " WHERE username = ''SYSTEM'''",
                "  INTO t_ts2;",
                "  ",
                "  IF (t_ts1 = 'SYSTEM') AND (t_ts2 = 'SYSTEM') THEN",
                "    -- Everything is fine.",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#DB_VERSION_4_DOTS#'"
                        + "||t_ts1||'#'||t_ts2);",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {

        // The two users are handled in sequence with the same t_ts1 variable, so each comparison
        // uses the value read just before it. The SYSTEM message is prefixed with ch_crlf so that
        // it follows the SYS message as a separate part of result_txt. result_txt is printed once,
        // at the end.
        String fixUpCode = engine.assemble(
                "DECLARE",
                "  t_result_txt VARCHAR2(1000);",
                "  t_ts1        VARCHAR2(128);",
                "  result_txt   CLOB;",
                "  pSqlcode     NUMBER;",
                "  ch_crlf      VARCHAR2(5):='CRLF';",
                "BEGIN",
                "  --",
                "  --  Check both SYS and SYSTEM and reset if needed",
                "  --",
                "  result_txt := '';",
                "  pSqlcode := 1;",
                "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users"
                        + " WHERE username = ''SYS'''  ",
                "  INTO t_ts1;",
                "  IF (t_ts1 != 'SYSTEM') THEN",
                "    result_txt := 'Altering SYS schema default tablespace.  Result: ';",
                "    EXECUTE IMMEDIATE 'ALTER USER SYS DEFAULT TABLESPACE SYSTEM';",
                "    result_txt := result_txt || TO_CHAR(pSqlcode);",
                "  END IF;",
                "  ",
                "  EXECUTE IMMEDIATE 'SELECT default_tablespace FROM sys.dba_users"
                        + " WHERE username = ''SYSTEM'''  ",
                "  INTO t_ts1;",
                "  IF (t_ts1 != 'SYSTEM') THEN",
                "    result_txt := result_txt || ch_crlf"
                        + " || 'Altering SYSTEM schema default tablespace Result: ';",
                "    EXECUTE IMMEDIATE 'ALTER USER SYSTEM DEFAULT TABLESPACE SYSTEM';",
                "    result_txt := result_txt || TO_CHAR(pSqlcode);",
                "  END IF;",
                "  DBMS_OUTPUT.PUT_LINE(result_txt);",
                "END;",
                "/");
        return Action.newPlSqlAction(fixUpCode);
    }
}
