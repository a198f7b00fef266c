/*
 * Checks that the Java VM, when the registry lists it as loaded, can actually serve a call, by
 * running a dynamic block that invokes dbms_java.longname. Unlike the checks that only return
 * PL/SQL text, checkCode runs the block itself through sql.quickSQL and returns a Java result.
 * That result is SUCCESS, the block's code#message line, FAILURE when there is no output, or an
 * error string taken from a SQLException.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		fixable = false, 
		contact = "mbrown",
		lastModified = "10/10/18")
public class javavm_status extends Check {


	/**
	 * Captures, at the start of any line, a minus sign, one to five digits, '#' and the shortest
	 * text up to the next ']', which is left out. DOTALL lets that text span lines. For example,
	 * "-1234#some error]" yields "-1234#some error".
	 */
	private static final Pattern FAILED_CHECK_PATTERN = Pattern.compile("^(-[\\d]{1,5}#.*?)]", Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Set only by hasCheckReportedError, so checkCode reads it only after that method has returned
	 * true.
	 */
	private String reportedOraMsg;

	public javavm_status(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = false;
		this.minIncVersion = "NONE";
		this.maxExcVersion = "NONE";
		this.introducedInRelease = "18";
		this.stage = Stage.PRECHECKS;
		this.severity = Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName) {

		String checkCode = engine.assemble(
			"DECLARE",
			"  javavm      VARCHAR2(20):='ok';",
			"  error       VARCHAR2(20);",
			"  message     VARCHAR2(1000);",
			"BEGIN",
			"  ",
			"    IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
			"        BEGIN",										
			"            EXECUTE IMMEDIATE 'declare junk varchar2(10):=dbms_java.longname(''foo''); begin null; end;';",
			"        EXCEPTION",
			"            WHEN OTHERS THEN ",
			"                javavm  := 'notok'; ",
			"                error   := SQLCODE;",
			"                message := SQLERRM;",
			"        END;",
			"    END IF;",
			"  ",
			"    if (javavm='ok') then",
			"        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
			"    ELSE",
			"      DBMS_OUTPUT.PUT_LINE(error||'#'||message);",
			"    end if;",
			"END;",
			"/");

		List<String> result;

		try {
			result = sql.quickSQL(conName, checkCode);
        } catch (SQLException e) {
            if (hasCheckReportedError(e.getMessage())) {
                return Action.newJavaResult(reportedOraMsg);
            }

            return Action.newJavaResult("ORA-03114#not connected to ORACLE");
        }

		// Only the first output line is used, and an empty list means the block printed nothing.
		if (result.size() != 0) {
			if (result.get(0).equals("SUCCESS")) {
				return Action.newJavaResult("SUCCESS");
			} else {
				return Action.newJavaResult(result.get(0));
			}
		} else {
			return Action.newJavaResult("FAILURE");
		}
	}
	private boolean hasCheckReportedError(String errorStr) {
        Matcher m = FAILED_CHECK_PATTERN.matcher(errorStr);
        if(m.find()){
            this.reportedOraMsg = m.group(1).trim();
            return true; 
        }
        return false;
    }

}
