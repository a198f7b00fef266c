/*
 * Pre-upgrade informational check about the EXF and RUL components, with a fix-up that refers to
 * the catnorul.sql and catnoexf.sql scripts. checkCode builds a PL/SQL block that counts
 * SERVER-namespace registry$ rows for either component and prints status tokens. fixUpCode returns
 * the two script references together as one PL/SQL action.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_e", lastModified = "05/14/17", fixable = false)
public class exf_rul_exists extends Check {

    public exf_rul_exists(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "12.1.0.1";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException
    {
        // The count runs as dynamic SQL, and any error in it is turned into ORA-20000 with an
        // internal-error message instead of being ignored, so a failed query fails the whole
        // block. Each doubled quote inside the dynamic string becomes a single quote in the
        // executed SQL.
        String checkCode = engine.assemble(
                "DECLARE",
                "  n_count NUMBER := -1;",
                "BEGIN",
                "  --",
                "  -- See if EXF and/or RUL components exist, they will be",
                "  -- removed during the upgrade so let them know they can remove them",
                "  -- before the upgrade.",
                "  --",
                "  BEGIN",
                "    EXECUTE IMMEDIATE",
                "       'SELECT count(*) FROM sys.registry$",
                "        WHERE (cid=''RUL'' OR cid=''EXF'')",
                "          AND namespace=''SERVER'''",
                "       INTO n_count;",
                "  EXCEPTION",
                "      WHEN OTHERS THEN",
                "        -- error executing the sql statement",
                "        RAISE_APPLICATION_ERROR(-20000, 'INTERNAL_ERROR: SQL error during exf_rul_exists_check');",
                "  END;",
                "  ",
                "  IF (n_count = 0) THEN",
                "    --",
                "    -- does not exist",
                "    --",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "",
                "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "END;",
                "/"
        );

        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // The RUL script comes before the EXF script in both forms, joined by the platform line
        // separator. When run is true each path from getPathToFixUpScript gets an @@ prefix;
        // otherwise the <JOB_TMP_DIRECTORY> placeholders are kept.
        String catnoexf = "<JOB_TMP_DIRECTORY>/catnorul.sql" + System.lineSeparator() + "<JOB_TMP_DIRECTORY>/catnoexf.sql";
        if (run) {
            catnoexf = "@@" + engine.getPathToFixUpScript("catnorul.sql") + System.lineSeparator();
            catnoexf = catnoexf + "@@" + engine.getPathToFixUpScript("catnoexf.sql") ;
        }

        return Action.newPlSqlAction(catnoexf);
    }
}
