/*
 * Checks whether an Ultra Search instance holds data, and offers a script that removes it.
 * checkCode counts rows of wksys.wk$instance through dynamic SQL and prints SUCCESS, or
 * C_ORACLE_VERSION_REPORT when any row exists. fixUpCode returns a reference to wkremov.sql,
 * either as a placeholder path or as a runnable @@ include.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_alpha",
    fixable = true,
    lastModified = "08/29/18"
)
public class ultrasearch_data extends Check {

  public ultrasearch_data(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "11.2";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;

  }

  @Override
  public Action checkCode(String oh, String conName) {
    // EXECUTE IMMEDIATE lets the block compile even when wksys.wk$instance is absent. The inner
    // WHEN OTHERS handler then leaves status at 0, so a missing table reports SUCCESS rather than
    // an error.
    String checkCode = engine.assemble(
      "declare",
      "  status  NUMBER := 0;",
      "  i_count INTEGER;",
      "BEGIN",
      "  --",
      "  -- Once Ultra Search instance is created, wk$instance table is populated.",
      "  -- The logic determines if Ultra Search has data or not by looking up",
      "  -- wk$instance table. WKSYS.WK$INSTANCE table exists when Ultra Search is",
      "  -- installed. If it's not installed, WKSYS.WK$INSTANCE doesn't exist and the",
      "  -- pl/sql block raises exception.",
      "  --",
      "  BEGIN",
      "    EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM wksys.wk$instance'",
      "      INTO i_count;",
      "    -- count will be 0 when there are no rows in wksys.wk$instance",
      "    -- Otherwise there is at least one row in",
      "    -- and an ultra search warning should be displayed",
      "    IF (i_count != 0) THEN",
      "       status := 1;",
      "    END IF;",
      "    EXCEPTION WHEN OTHERS THEN NULL;",
      "  END;",
      "",
      "  IF (status = 0) THEN",
      "    dbms_output.put_line('SUCCESS');",
      "  ELSE",
      "    dbms_output.put_line('C_ORACLE_VERSION_REPORT');",
      "   END IF;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // Without run, the returned text only names the script under the <JOB_TMP_DIRECTORY> token.
    // With run, the @@ prefix and the engine-resolved path turn it into an executable include.
    String script = "<JOB_TMP_DIRECTORY>/wkremov.sql";
    if (run) {
      script = "@@" + engine.getPathToFixUpScript("wkremov.sql");
    }
    return Action.newPlSqlAction(script);
  }

}
