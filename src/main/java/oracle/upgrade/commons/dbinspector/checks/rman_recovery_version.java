/*
 * Decides the result in Java with no SQL. The upgrade configuration's CDB flag and the container
 * name select SUCCESS or FAILURE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Informational check: succeeds only for a pluggable database of a CDB
 * (any container other than CDB$ROOT); fails otherwise.
 */

@CheckInfo(
    contact = "checkowner4",
    fixable = false,
    lastModified = "02/20/19")
public class rman_recovery_version extends Check {

  public rman_recovery_version(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    introducedInRelease = "12.2";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // For example, in a CDB the container PDB1 gives SUCCESS and CDB$ROOT gives FAILURE, while a
    // non-CDB always gives FAILURE. conName is dereferenced only when isCdb() is true, and then it
    // must not be null.
    if(engine.getUpgradeConfig().isCdb() && !conName.equals("CDB$ROOT")){
    	return Action.newJavaResult("SUCCESS");
    }
    else
    	return Action.newJavaResult("FAILURE");
  }
}
