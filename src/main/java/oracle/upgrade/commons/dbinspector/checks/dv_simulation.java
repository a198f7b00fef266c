/*
 * Informational post-upgrade check that prints FAILURE when the DV component is loaded and its
 * SIMULATION LOGS progress value says old simulation logs were moved to dvsys.old_simulation_log$.
 * It prints SUCCESS otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact="DBROWN", fixable=false, lastModified = "05/14/17") 
public class dv_simulation extends Check {

  public dv_simulation(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = false;
    minIncVersion   = "12.2.0.1";
    maxExcVersion   = "NONE";
    introducedInRelease = "18";
    stage           = Stage.POSTCHECKS;
    severity        = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // A null from is_loaded makes the AND false, so SUCCESS is printed. A differing or null
    // progress value also leads to SUCCESS, because a comparison with null is never true.
    String checkCode = engine.assemble( 
      "DECLARE",
      "BEGIN", 
      "    IF ((sys.dbms_registry.is_loaded('DV') IS NOT NULL) AND",
      "        (sys.dbms_registry.get_progress_value('DV', 'SIMULATION LOGS') =",
      "  'The existing simulation logs have been moved to dvsys.old_simulation_log$'))",
      "    THEN", 
      "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "    ELSE",
      "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    END IF;",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }

}
