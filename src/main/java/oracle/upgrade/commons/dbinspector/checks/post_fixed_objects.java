/*
 * Post-upgrade recommendation to gather fixed-object statistics. The check never prints SUCCESS.
 * It always prints the version token followed by a guide title, and the fix gathers fixed-object
 * statistics.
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
public class post_fixed_objects extends Check {

	public post_fixed_objects(ChecksEngine engine) {
		super(engine);
		PDBCompatible = true;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "12.2";
		stage = Stage.POSTCHECKS;
		severity = Severity.RECOMMEND;
	}

	@Override
	public Action checkCode(String oh, String conName) {
		String checkCode = engine.assemble(
		    "DECLARE",
			"doc_name              VARCHAR2(80) := '';",
			"BEGIN",
			"-- this CHECK always fails... it always produces the recommendations.",
			"",
			"   doc_name := 'DB_VERSION_3_DOTS';",
			"",
			"   IF ('DB_VERSION_1_DOT' = '11.2') THEN",
			"     doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
			"   ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
			"     doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
			"   ELSE",
			"     doc_name := doc_name || ' Oracle Database Upgrade Guide';",
			"   END IF;",
			"   DBMS_OUTPUT.PUT_LINE(doc_name);",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(checkCode);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) {
		// The run flag is not read. This fix runs the same procedure as the one in
		// pre_fixed_objects.
		String fixUpCode = engine.assemble(
			"DECLARE",
			"BEGIN",
			"  SYS.DBMS_STATS.GATHER_FIXED_OBJECTS_STATS;",
			"END;",
			"/"
		);
		return Action.newPlSqlAction(fixUpCode);
    }
}
