/*
 * Post-upgrade recommendation to gather dictionary statistics. The check passes only when a
 * gather_dictionary_stats operation started after the most recent UPGRD_END entry in registry$log,
 * and the database is not below the target version. The fix gathers statistics on the SYS.I_OBJ#
 * index and then the full dictionary statistics.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "11/21/18",
    fixable = true,
    contact = "dev_three"
)
public class post_dictionary  extends Check {

	public post_dictionary(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		stage = Stage.POSTCHECKS;
		severity = Severity.RECOMMEND;
	}

	@Override
	public Action checkCode(String oh, String conName) {
		String aux = "FALSE";
		// The version comparison happens in Java, and its result is inlined as a TRUE or FALSE
		// literal. When the database is older than the target, the block sets correct_version to
		// FALSE and prints FAILURE whatever the statistics say.
		if (Utilities.cmpVersions(engine.val("DB_VERSION_4_DOTS"), engine.val("C_ORACLE_HIGH_VERSION_4_DOTS")) < 0) aux = "TRUE";
		// The EXISTS wrapper limits dictionary_stats_recent to 0 or 1, however many gather
		// operations qualify.
		String checkCode = engine.assemble(
			"DECLARE",
			"dictionary_stats_recent  NUMBER;",
			"correct_version          boolean := TRUE;",
			"BEGIN",
			"  -- check produced for " + conName,
			"  IF " + aux + " THEN",
			"     correct_version := FALSE; ",
			"  END IF;",
			"",
			"  select COUNT(1) INTO dictionary_stats_recent from dual where exists(",
			"          select distinct operation ",
			"  from DBA_OPTSTAT_OPERATIONS ",
			"      where operation ='gather_dictionary_stats' ",
			"      and start_time > (select max(OPTIME) from registry$log",
			"      where cid ='UPGRD_END'));",
			"",
			"  IF (dictionary_stats_recent = 1 and correct_version)",
			"  THEN",
			"    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
			"  ELSE",
			"    -- this CHECK always fails... it always produces the recommendations.",
			"    DBMS_OUTPUT.PUT_LINE('FAILURE');",
			"  END IF; ",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(checkCode);
	}
	
	@Override
    public Action fixUpCode(String oh, String conName, boolean run) {
		// The run flag is not read here. The same block is returned every time.
		String fixUpCode = engine.assemble(
			"DECLARE",
			"BEGIN",
			"   SYS.DBMS_STATS.GATHER_INDEX_STATS('SYS', 'I_OBJ#');",
			"  SYS.DBMS_STATS.GATHER_DICTIONARY_STATS;",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(fixUpCode);
    }
}
