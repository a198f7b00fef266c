/*
 * Pre-upgrade recommendation to gather fixed-object statistics. The block passes when a
 * gather_fixed_objects_stats operation started within the last 8 days. Failing that, it passes
 * when any SYS table named like X$ has been analyzed. Otherwise it prints the version token and a
 * guide title, and the fix gathers fixed-object statistics.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "11/21/18",
    contact = "dev_two",
    fixable = true
)
public class pre_fixed_objects extends Check {

	public pre_fixed_objects(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "12.2";
		stage = Stage.PRECHECKS;
		severity = Severity.RECOMMEND;
	}
	
	@Override
	public Action checkCode(String oh, String conName) {
		// The two tests run in order, and the first one ends the block early with RETURN. For
		// example, a gather from 10 days ago fails the 8-day test. It still passes the second test
		// if any X$ table has a non-null last_analyzed.
		String checkCode = engine.assemble(
		    "DECLARE",
			"  fixed_objects_stats_recent  NUMBER := 0;",
			"  has_stats_cnt  number := 0;  -- # of fixed object tables that have stats",
			"  doc_name       VARCHAR2(80) := '';",
			"BEGIN",
			"  select COUNT(operation) into fixed_objects_stats_recent",
			"  from DBA_OPTSTAT_OPERATIONS ",
			"  where operation ='gather_fixed_objects_stats' ",
			"  and start_time > systimestamp -  INTERVAL '8'  DAY;",
			"  -- If recent enough we are good",
			"  IF (fixed_objects_stats_recent != 0) THEN",
			"    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
			"    RETURN;",
			"  END IF;",
			"  -- find # of fixed object tables that have had stats collected",
			"  execute immediate 'select count(*) from sys.dba_tab_statistics",
			"               where owner = ''SYS'' and table_name like ''X$%''",
			"               and last_analyzed is not null'",
			"  into has_stats_cnt;",
			"",
			"  -- if none of the fixed obj tables have had stats collected",
			"  -- then gather fixed objects stats",
			"  -- else do nothing",
			"  if has_stats_cnt > 0 then",
			"     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
			"  else",
			"      doc_name := 'DB_VERSION_3_DOTS';",
			"      IF ('DB_VERSION_1_DOT' = '11.2') THEN",
			"        doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
			"      ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
			"        doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
			"      ELSE",
			"        doc_name := doc_name || ' Oracle Database Upgrade Guide';",
			"      END IF;",
			"      DBMS_OUTPUT.PUT_LINE(doc_name);",
			"  end if;",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(checkCode);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) {
		// The run flag is not read. This fix runs the same procedure as the one in
		// post_fixed_objects.
		String fixUpCode = engine.assemble(
			"DECLARE",
			"BEGIN",
			"   SYS.DBMS_STATS.GATHER_FIXED_OBJECTS_STATS;",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(fixUpCode);
    }
}
