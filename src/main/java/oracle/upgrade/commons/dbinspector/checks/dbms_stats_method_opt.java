/*
 * Pre-upgrade error check on the global METHOD_OPT statistics preference. The check prints the
 * preference when it contains a FOR COLUMNS clause, and the fix replaces the preference by passing
 * NULL to SET_GLOBAL_PREFS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "DEVE",
    fixable = false,
    lastModified = "05/13/17"
  )
  public class dbms_stats_method_opt extends Check {
  public dbms_stats_method_opt(ChecksEngine engine) {
    super(engine);
    PDBCompatible           = true;
    fixable                 = true;
    minIncVersion           = "NONE";
    maxExcVersion           = "NONE";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.ERROR;
  }

  public Action checkCode(String oh, String conName) throws SQLException {
    // The regexp needs FOR followed directly by one or more spaces and COLUMNS, ignoring case.
    // 'FOR COLUMNS C1 SIZE 1' fails and is printed, while 'FOR ALL COLUMNS SIZE AUTO' passes
    // because ALL sits between the two words. A NULL value counts as valid.
    String checkCode = engine.assemble(
      "DECLARE",
      "  pvalue    varchar2(32000);        -- global preference value",
      "  valid     boolean;                -- is preference value valid?",
      "BEGIN",
      "  ",
      "  -- This script may run against db that does not have get_prefs function.",
      "  -- So use old get_param function.",
      "  pvalue := dbms_stats.get_param('METHOD_OPT');",
      "",
      "  -- Check if global prefrence has FOR COLUMNS clause",
      "  IF (pvalue is not null and regexp_like(pvalue, 'FOR[ ]+COLUMNS', 'i'))",
      "  THEN",
      "    valid := false;",
      "  else",
      "    valid := true;",
      "  END IF;",
      "  ",
      "  IF (valid)",
      "  THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE(pvalue);",
      "  END IF;",
      "  ",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }

  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    // Errors from SET_GLOBAL_PREFS are re-raised rather than swallowed, so a failed reset reaches
    // whatever runs the block.
    String checkCode = engine.assemble(
      "DECLARE",
      "BEGIN",
      "    SYS.DBMS_STATS.SET_GLOBAL_PREFS('METHOD_OPT',NULL);",
      "EXCEPTION WHEN OTHERS THEN ",
      "    RAISE;",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
   }
 }
