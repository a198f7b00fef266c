/*
 * Pre-upgrade informational check that, on the root container of a CDB, reports the number of PDBs
 * and how many are upgraded in parallel; in every other case it reports SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "DEVC", 
    fixable = false, 
    lastModified = "05/13/17"
  )
public class cycle_number extends Check {
  public cycle_number(ChecksEngine engine) {
	super(engine);
	PDBCompatible			= false;
    fixable                 = false;
    minIncVersion           = "12.1.0.1";
    maxExcVersion           = "NONE";
    introducedInRelease     = "18";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.INFO;
  }

  public Action checkCode(String oh, String conName) throws SQLException {
	boolean isCDB    = engine.getUpgradeConfig().isCdb();
    // The && short-circuits, so conName is only dereferenced for a CDB, and there it must not be
    // null.
    boolean isRoot   = engine.getUpgradeConfig().isCdb() && conName.equals("CDB$ROOT");
    
    if (isCDB && isRoot) {
      // Both values come from engine.val and are joined by '#'; for example 4 PDBs with 2 upgraded
      // in parallel yields "4#2".
      return Action.newJavaResult(engine.val("DB_N_PDBS")+"#"+engine.val("NUM_PDBS_UPG_IN_PARALLEL"));
    } 
    
    // Not applicable
    return Action.newJavaResult("SUCCESS");
  }
}
