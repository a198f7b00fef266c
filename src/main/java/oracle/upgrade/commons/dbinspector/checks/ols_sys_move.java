/*
 * Builds a PL/SQL precheck that fails when the OLS component is registered but neither SYS.AUD$
 * nor SYS.PREUPG_AUD$ exists, and offers the olspreupgrade.sql script as its fix. The constructor
 * marks the check fixable, PDB-compatible and ERROR-level, bounded by the versions 10.2 and 12.1.
 * checkCode only assembles the block and wraps it as a PL/SQL action, so the block's printed line
 * carries the outcome. fixUpCode returns a script reference whose form depends on whether the fix
 * is to be run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "08/29/18")
public class ols_sys_move extends Check {
    public ols_sys_move(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible  = true;
        this.fixable        = true;
        this.minIncVersion  = "10.2";
        this.maxExcVersion  = "12.1";
        this.stage          = Stage.PRECHECKS;
        this.severity       = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The registry lookup sits in its own block that swallows every error, so with no OLS
        // SERVER row status stays -1 and the block prints SUCCESS. Otherwise the fix is needed
        // only when the SYS.AUD$ count is not exactly 1 and PREUPG_AUD$ is absent. Example: status
        // 1, no SYS.AUD$ and no PREUPG_AUD$ sets condition_exists, and the printed line ends in
        // preaud_cnt, which on that path is 0.
        String checkCode = engine.assemble(
            "DECLARE",
            "    preaud_cnt       INTEGER := 0;",
            "    status           NUMBER  := -1;",
            "    condition_exists BOOLEAN := FALSE;",
            "BEGIN",
            "    BEGIN",
            "        -- Check if OLS is installed in previous version",
            "        EXECUTE IMMEDIATE 'SELECT status FROM sys.registry$ WHERE cid=''OLS''",
            "                           AND namespace=''SERVER'''",
            "             INTO status;",
            "        EXCEPTION WHEN OTHERS THEN NULL;",
            "    END;",
            "  ",
            "    --",
            "    --    bug 16317592: check if SYS.aud$ already exists. may be upgrade",
            "    --    script was run before. If SYS.aud$ exists, don't do anything",
            "    --",
            "    SELECT count(*) INTO preaud_cnt FROM dba_tables",
            "           WHERE table_name = 'AUD$' AND owner = 'SYS';",
            "  ",
            "    IF ((status != -1) AND (preaud_cnt != 1)) THEN",
            "        BEGIN",
            "            --",
            "            -- This check means the ols script has not been executed",
            "            --",
            "            EXECUTE IMMEDIATE 'SELECT count(*) FROM dba_tables where OWNER=''SYS'' AND table_name=''PREUPG_AUD$'''",
            "              into preaud_cnt;",
            "            IF preaud_cnt = 0 THEN",
            "              condition_exists := TRUE;", 
            "            END IF;",
            "        END;",
            "    END IF;",
            "  ",
            "    IF (NOT condition_exists) THEN",
            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "    ELSE",
            "        DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT#'||preaud_cnt);",
            "    END IF;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // With run false, the result is a path under the <JOB_TMP_DIRECTORY> token rather than
        // something to execute.
        String olspreupgrade = "<JOB_TMP_DIRECTORY>/olspreupgrade.sql";
        if (run) {
            // The @@ prefix is SQL*Plus syntax for running the script at the path the engine
            // resolves.
            olspreupgrade = "@@" + engine.getPathToFixUpScript("olspreupgrade.sql");
        }

        return Action.newPlSqlAction(olspreupgrade);
    }
}
