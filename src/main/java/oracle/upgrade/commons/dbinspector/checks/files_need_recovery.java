/*
 * Pre-upgrade error check for datafiles that need media recovery. checkCode builds a PL/SQL block
 * that counts v$recover_file rows whose error is null or anything other than OFFLINE NORMAL. When
 * DB_IS_CDB is true, the block limits the count to the con_id of the named PDB. It prints SUCCESS
 * on zero and a report token otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_f", lastModified = "05/14/17", fixable = false)
public class files_need_recovery extends Check {

    public files_need_recovery(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException
    {
        // The name sits in a SQL literal nested inside a PL/SQL literal, so each quote is doubled twice
        String quotedConName = conName == null ? null : conName.replace("'", "''''");

        // Quote trace: a PDB named O'X becomes O''''X in Java, O''X inside the PL/SQL constant,
        // and O'X in the executed SQL. A null conName is concatenated as the text null, but the
        // clause is appended only when DB_IS_CDB is true.
        String checkCode = engine.assemble(
                "DECLARE",
                "  c_recover_sql_text CONSTANT VARCHAR2(250) :=",
                "        'SELECT count(1) FROM v$recover_file WHERE ((error <> ''OFFLINE NORMAL'') or (error is null)) and rownum <=1';",
                "  c_recover_sql_cdb  CONSTANT VARCHAR2(250) :=",
                "        ' AND con_id = (select con_id from v$pdbs where NAME=''" + quotedConName + "'')';",
                "  stmttext    VARCHAR2(200) := c_recover_sql_text;",
                "  rows        NUMBER;",
                "BEGIN",
                "  --",
                "  -- Cdb Database add con id check",
                "  --",
                "  IF DB_IS_CDB THEN",
                "      stmttext := stmttext || c_recover_sql_cdb;",
                "  END IF;",
                "  execute immediate stmttext into rows;",
                "  IF rows = 0 THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
                "  END IF;",
                "END;",
                "/");
        return Action.newPlSqlAction(checkCode);
    }
}
