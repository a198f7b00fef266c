/*
 * Warning-level precheck over sys.job$ that tests each job, in job order, for a null what field, a
 * powner absent from dba_users, and an interval expression that fails to parse. The PL/SQL is only
 * built here and wrapped as an action, and it prints a FAILURE line if any job failed a test.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		fixable = false, 
		contact = "asmith",
		lastModified = "11/14/2018")
public class job_table_integrity extends Check {

	public job_table_integrity(ChecksEngine engine) {
		super(engine);
		this.PDBCompatible = true;
		this.fixable = false;
		this.minIncVersion = "NONE";
		this.maxExcVersion = "19.1";
		this.introducedInRelease = "19";
		this.stage = Stage.PRECHECKS;
		this.severity = Severity.WARNING;
	}

	@Override
	public Action checkCode(String oh, String conName) {

		// The interval is tested by parsing, not executing, SELECT CAST((interval) AS TIMESTAMP
		// WITH TIME ZONE) FROM DUAL through dbms_sql. The handler closes the cursor if it is still
		// open, so a failed parse leaves no cursor behind. An interval that is NULL, or the text
		// NULL in any case, is skipped. Any exception in the dba_users lookup, NO_DATA_FOUND
		// included, counts as an invalid powner. Each problem appends the job number, a reason and
		// a <br> separator, and substr keeps invalid_jobs within 4000 characters by dropping
		// anything past that.
		String checkCode = engine.assemble(
				"DECLARE",
				"  next_date int;",
				"  invalid_jobs varchar2(4000) := '';",
				"  uname VARCHAR2(128);",
				"  have_errors NUMBER := 0;",
				"BEGIN",
				"  for job in (select job, interval#, what, powner from sys.job$ order by job) loop",
				"    if job.what is null then",
				"      invalid_jobs := substr(   invalid_jobs" ,
				"                      || job.job",
				"                      || ' cannot have a null ''what'' field <br>', 1, 4000);",
				"      have_errors := 1;",
				"    end if;",
				"    begin",
				"      select username into uname from dba_users where username = job.powner;",
				"    exception when others then",
				"      invalid_jobs := substr(   invalid_jobs",
				"                      || job.job",
				"                      || ' has an invalid powner field: '",
				"                      || job.powner || ' <br>', 1, 4000);",
				"      have_errors := 1;",
				"    end;",
				"    if job.interval# is not null and upper(job.interval#) <> 'NULL' then",
				"      begin",
				"        next_date := dbms_sql.open_cursor();",
				"        dbms_sql.parse(next_date,",
				"                          'select cast(('",
				"                       || job.interval#",
				"                       || ') as timestamp with time zone) from dual',",
				"                       dbms_sql.native);",
				"        dbms_sql.close_cursor(next_date);",
				"      exception when others then",
				"        if dbms_sql.is_open(next_date) then",
				"          dbms_sql.close_cursor(next_date);",
				"        end if;",
				"        invalid_jobs := substr(   invalid_jobs",
				"                        || job.job",
				"                        || ' has invalid interval expresion: '",
				"                        || job.interval# || ' <br>', 1, 4000);",
				"        have_errors := 1;",
				"      end;",
				"    end if;",
				"  end loop;",
				"",
				"  if have_errors = 1 then",
				"    dbms_output.put_line('FAILURE');",
				"  end if;",
				"",
				"  dbms_output.put_line('SUCCESS');",
				"END;",
				"/");

		return Action.newPlSqlAction(checkCode);
	}
}
