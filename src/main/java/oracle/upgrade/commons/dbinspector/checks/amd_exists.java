/*
 * Builds a check that reports an AMD component registered in the database, plus a fixup that
 * points at catnoamd.sql. checkCode hands the engine an anonymous PL/SQL block to run. fixUpCode
 * returns a job-directory placeholder or an @@ call of the script, depending on run.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact        = "AMORGAN",
        fixable        = false,
        lastModified   =  "05/13/17"
)
/**
 * Reports when AMD is registered in the database; the fixup runs catnoamd.sql.
 */
public class amd_exists extends Check
{

	public amd_exists(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = true;
        minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
	}//amd_exists


    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
         // Any error in the registry lookup, including no matching row, leaves n_status at -1. So
         // SUCCESS is printed only when no AMD SERVER row was read, while DB_VERSION_4_DOTS is
         // printed in every case, after SUCCESS when there is one.
         String checkCode = engine.assemble(
        "DECLARE",
        "  n_status NUMBER := -1;",
        "BEGIN",
        "  --",
        "  -- Is AMD around?",
        "  --",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "       'SELECT  status FROM sys.registry$ WHERE cid=''AMD''",
        "          AND namespace=''SERVER'''",
        "       INTO n_status;",
        "  EXCEPTION",
        "      WHEN OTHERS THEN NULL; -- AMD not in registry",
        "  END;",
	    "",
	    "  IF (n_status = -1) THEN",
	    "    -- AMD not in registry",
	    "    -- or output is XML, return success",
	    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
	    "  END IF;",
	    "",
	    "  --",
	    "  -- This is a manual only check",
	    "  --",
	    "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
	    "END;",
	    "/"
         );

        return Action.newPlSqlAction(checkCode);
    }//checkCode


    @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        String catnoamd= "<JOB_TMP_DIRECTORY>/catnoamd.sql";
        // With run false the script text stays the literal placeholder path; with run true it
        // becomes "@@" plus the path the engine resolves for catnoamd.sql.
        if(run) catnoamd= "@@"+engine.getPathToFixUpScript("catnoamd.sql");
        return Action.newPlSqlAction(catnoamd);
    }//fixUpCode



}//amd_exists
