/*
 * Flags the database in the prechecks stage when any privilege capture is enabled, or when any log
 * table whose log name matches the privilege-capture patterns still holds rows. checkCode builds
 * an anonymous PL/SQL block that prints either SUCCESS or the report key C_ORACLE_VERSION_REPORT,
 * and hands it to the engine as a PL/SQL action. When run is true, fixUpCode first logs the
 * enabled capture names read through sql.quickSQL. It then returns a block that disables each
 * enabled capture except ORA$DEPENDENCY and generates its results.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Warns when privilege captures are enabled or privilege capture log tables
 * still hold rows; the fixup disables the captures and generates their results.
 */
@CheckInfo(contact = "asmith", fixable = true, lastModified = "10/10/18")
public class pa_profile extends Check {


	/**
	 * Applies inside containers and to sources from 12.1 upward with no upper bound. A hit is
	 * reported as a warning and can be fixed.
	 */
	public pa_profile(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable =true;
		minIncVersion="12.1";
		maxExcVersion="NONE";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(String oh, String conName) {

		// The block prints SUCCESS and returns early when either SYS view it reads is missing. If
		// counting enabled captures fails, enabled_count stays 0 and the block goes on. Each
		// matching log table name is quoted with DBMS_ASSERT.ENQUOTE_NAME before the dynamic
		// COUNT(*), and the scan stops at the first non-empty table. Any other exception closes
		// the cursor if it is open and prints the report key, so an error is reported as an issue
		// rather than a pass.
		String pa_profs = engine.assemble(
			"DECLARE",
			"  c             NUMBER;",
			"  d             NUMBER;",
			"  v_tab         DBMS_SQL.VARCHAR2_TABLE;",
			"  enabled_count NUMBER := 0;",
			"  tab_name      VARCHAR2(130);",
			"  v_count       NUMBER := 0;",
			"  row_count     NUMBER := 0;",
			"  issue_found   BOOLEAN := FALSE;",
			"  pa_view       VARCHAR2(128) := 'SYS.DBA_PRIV_CAPTURES';",
			"BEGIN",
			"  -- return success if view DBA_PRIV_CAPTURES does not exist",
			"  SELECT COUNT(*) INTO v_count ",
			"    FROM DBA_OBJECTS ",
			"    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_PRIV_CAPTURES' AND OBJECT_TYPE = 'VIEW';",
			"  IF v_count = 0 THEN",
			"    dbms_output.put_line('SUCCESS');",
			"    return;",
			"  END IF;",
			"  -- return success if view DBA_SECUREFILE_LOG_TABLES does not exist",
			"  SELECT COUNT(*) INTO v_count ",
			"    FROM DBA_OBJECTS ",
			"    WHERE OWNER = 'SYS' AND OBJECT_NAME = 'DBA_SECUREFILE_LOG_TABLES' AND OBJECT_TYPE = 'VIEW';",
			"  IF v_count = 0 THEN",
			"    dbms_output.put_line('SUCCESS');",
			"    return;",
			"  END IF;",
			"  BEGIN",
			"    EXECUTE IMMEDIATE 'SELECT COUNT(name) FROM ' || pa_view || ' WHERE enabled=''Y''' INTO enabled_count;",
			"  EXCEPTION",
			"      WHEN OTHERS THEN NULL;", 
			"  END;",
		    "  c := DBMS_SQL.OPEN_CURSOR;", 
			"  DBMS_SQL.PARSE(c, 'SELECT table_name",
			"                     FROM dba_securefile_log_tables", 
			"                     WHERE log_name LIKE ''ORA$PA_%'' OR log_name LIKE ''ORA$PRIV_CAPTURE_%''', ", 
			"                 DBMS_SQL.NATIVE);",
			"  DBMS_SQL.DEFINE_ARRAY(c, 1, v_tab, 1, 1);", 
			"  /* execute SQL statement */",
			"  d := DBMS_SQL.EXECUTE(c);", 
			"  /* retrieve column values to column table */",
			"  LOOP", 
			"    EXIT WHEN DBMS_SQL.FETCH_ROWS(c) = 0;", 
			"    row_count := row_count + 1;",
			"    DBMS_SQL.COLUMN_VALUE(c, 1, v_tab);", 
			"  END LOOP;", 
			"  DBMS_SQL.CLOSE_CURSOR(c);",
			"  FOR i IN 1..row_count LOOP", 
			"    tab_name := DBMS_ASSERT.ENQUOTE_NAME(v_tab(i), FALSE);",
			"    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM ' || tab_name INTO v_count;", 
			"    IF v_count > 0 THEN",
			"      issue_found := TRUE;", 
			"      EXIT;",
			"    END IF;", 
			"  END LOOP;", 
			"  IF (enabled_count > 0 OR issue_found) THEN",
			"    dbms_output.put_line('C_ORACLE_VERSION_REPORT');", 
			"    return;", 
			"  ELSE",
			"    dbms_output.put_line('SUCCESS');", 
			"    return;", 
			"  END IF;", 
			"EXCEPTION", 
			"  WHEN OTHERS THEN", 
			"    IF DBMS_SQL.IS_OPEN(c) THEN",
			"      DBMS_SQL.CLOSE_CURSOR(c);", 
			"    END IF;", 
			"    dbms_output.put_line('C_ORACLE_VERSION_REPORT');", 
			"    return;", 
			"END;", 
			"/");
		return Action.newPlSqlAction(pa_profs);
	}

	@Override
	public Action fixUpCode(String oh, String conName,boolean run) throws SQLException {

		// The dictionary is queried and logged only when run is true. The PL/SQL below is built
		// and returned either way.
		if(run)
		{
			//get the enabled privilege captures
			String q = "SELECT NAME FROM DBA_PRIV_CAPTURES WHERE enabled='Y' ORDER BY NAME;";
			List<String> names=sql.quickSQL(conName,q);
			engine.getAutoUpgLogger().info("The following Capture Privilege will be disabled for the upgrade "+ names);
			
		}
		// Every capture except ORA$DEPENDENCY is visited. An enabled one is disabled before
		// GENERATE_RESULT, and a disabled one only has its results generated. Error -47944 from
		// either call is ignored and the loop continues. Any other error raises the local ERROR
		// exception, which nothing handles, so the block ends there.
		String fixUpCode = engine.assemble(
				"DECLARE", 
				"REG_CURSOR   SYS_REFCURSOR;",
				"NAME         VARCHAR2(150);",
				"ENABLED      VARCHAR2(1);",
				"ERROR        EXCEPTION;",
				"BEGIN ", 
				"  OPEN REG_CURSOR FOR",
			    "   'SELECT NAME,ENABLED FROM DBA_PRIV_CAPTURES WHERE NAME != ''ORA$DEPENDENCY'' ORDER BY NAME';",
				"  LOOP", 
				"    FETCH REG_CURSOR INTO NAME,ENABLED;", 
				"    EXIT WHEN REG_CURSOR%NOTFOUND;",
				"    BEGIN",
				"      IF ENABLED = 'Y' THEN",
				"          DBMS_PRIVILEGE_CAPTURE.DISABLE_CAPTURE(NAME);",
				"      END IF;", 
				"      DBMS_PRIVILEGE_CAPTURE.GENERATE_RESULT(NAME);",
				"    EXCEPTION",
				"        WHEN OTHERS THEN",
				"          IF sqlcode = -47944 THEN", 
				"            NULL;",
				"          ELSE",
				"            RAISE ERROR;", 
				"          END IF;", 
				"    END;", 
				"  END LOOP;",
				"  CLOSE REG_CURSOR;", 
				"END;", 
				"/");
		return Action.newPlSqlAction(fixUpCode);
	}

}
