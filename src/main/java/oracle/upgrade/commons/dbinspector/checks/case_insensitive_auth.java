/*
 * Passes when the sec_case_sensitive_logon parameter is on and fails when it is off, judged by a
 * PL/SQL block that reads V$SYSTEM_PARAMETER.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "DWEBER", fixable = false, lastModified = "05/13/17")
public class case_insensitive_auth extends Check
{
	public case_insensitive_auth(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = false;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(String oh, String conName) throws SQLException
	{
		// decode maps only the exact string FALSE to 0; TRUE, any other text and NULL all map to 1
		// and print SUCCESS. The block has no exception handler, so a missing parameter row raises
		// NO_DATA_FOUND out of it instead of printing a keyword.
		String checkCode = engine.assemble(
				 
	    "DECLARE",
	    "  sec_case_sensitive_logon           number;",
	    "BEGIN",
			
		    "  --",
		    "  -- Get the value of the SEC_CASE_SENSITIVE_LOGON initialization parameter.",
		    "  --",
		    "  select decode (VALUE, 'FALSE', 0, 1) into sec_case_sensitive_logon",
		    "    from V$SYSTEM_PARAMETER",
		    "   where NAME='sec_case_sensitive_logon';",
		    "",
		    "  if (sec_case_sensitive_logon = 1) then",
		    "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		    "  else",
		    "     DBMS_OUTPUT.PUT_LINE('FAILURE');",
		    "  end if;",
		    "END;",
		    "/");
		return Action.newPlSqlAction(checkCode);
	}
}
