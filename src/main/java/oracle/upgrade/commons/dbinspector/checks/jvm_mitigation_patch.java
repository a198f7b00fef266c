/*
 * Warning-level, fixable precheck on whether SYS owns an enabled trigger named DBMS_JAVA_DEV_TRG.
 * checkCode prints SUCCESS when none is found and otherwise a line of two marker tokens joined by
 * '#'. fixUpCode returns a block that calls SYS.DBMS_JAVA_DEV.ENABLE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(fixable = true, contact = "kwhite", lastModified = "08/29/18")
public class jvm_mitigation_patch extends Check {

    public jvm_mitigation_patch (ChecksEngine engine) {
    	super(engine);
    	this.PDBCompatible = true;
    	this.fixable = true;
    	this.minIncVersion = "NONE";
    	this.maxExcVersion = "NONE";
    	this.stage = Stage.PRECHECKS;
    	this.severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) {
            
            // COUNT(1) returns one row even when no trigger matches, so SELECT INTO never raises
            // NO_DATA_FOUND and the zero test alone picks the output.
            String checkCode = engine.assemble(
		"DECLARE",
		"ROWS NUMBER;",
		"BEGIN",
		"  select COUNT(1) INTO ROWS from sys.dba_triggers",
		"  where trigger_name='DBMS_JAVA_DEV_TRG' and owner='SYS'",
		"  and status='ENABLED';",
		"  ",
		"    IF ROWS = 0 THEN",
		"      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		"    ELSE",
		"    -- Java development is not allowed",
		"      DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS#C_ORACLE_VERSION_REPORT');",
		"    END IF;",
		"END;",
		"/");

	return Action.newPlSqlAction(checkCode);
    }

    @Override
	public Action fixUpCode(String oh, String conName, boolean run) {
    
            // The fix-up text is the same whatever oh, conName or run hold.
            String checkCode = engine.assemble(
		"declare",
		"BEGIN",
		"    SYS.DBMS_JAVA_DEV.ENABLE;",
		"END;",
		"/");

	return Action.newPlSqlAction(checkCode);
    }

}
