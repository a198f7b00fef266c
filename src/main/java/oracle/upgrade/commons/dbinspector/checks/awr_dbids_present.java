/*
 * Checks after the upgrade whether any row of sys.wrm$_wr_control has a dbid other than the
 * current database's v$database dbid, printing SUCCESS for none and FAILURE otherwise. The fix-up
 * points at the awrupd12.sql script.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "CKLEIN", fixable = false, lastModified = "05/13/17")
public class awr_dbids_present extends Check {

	public awr_dbids_present(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "10.2";
		maxExcVersion = "12.1";
		stage = Stage.POSTCHECKS;
		severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws SQLException {
		// EXECUTE IMMEDIATE makes the table name resolve only at run time, not when the block
		// compiles. If one row holds a foreign dbid, rows is 1 and FAILURE is printed.
		String checkCode = engine.assemble(//
		  "DECLARE",
		  "rows NUMBER;",
		  "BEGIN",  

		  "  EXECUTE IMMEDIATE 'SELECT count(1) FROM sys.wrm$_wr_control",
		  "    WHERE dbid != (SELECT dbid FROM v$database)' INTO rows;",
		  "  IF rows = 0 THEN",
		  "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		  "  ELSE",
		  "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
		  "  END IF;",
		  "END;",
		  "/");

		return Action.newPlSqlAction(checkCode);
	}

	@Override
	public Action fixUpCode(final String oh, final String conName, boolean run) {
		// When run is false the action carries only this placeholder path text.
		String awrupd12 = "<JOB_TMP_DIRECTORY>/awrupd12.sql";

		// When run is true the text becomes a SQL*Plus define of dbid followed by @@ and the
		// engine-resolved path of awrupd12.sql, so the variable is set before the script starts.
		if (run) {      
		    awrupd12 = "define dbid = '';\n";
			awrupd12 = awrupd12 + "@@" + engine.getPathToFixUpScript("awrupd12.sql");
		}
		return Action.newPlSqlAction (awrupd12); 
	}
}
