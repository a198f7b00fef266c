/*
 * Decides in Java from the engine value DB_IS_SE, with no SQL. The check is limited to the
 * AUTOUPGRADE run scope, is not PDB-compatible, and has warning severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Warns the user if the source database is Standard Edition.
 */

@CheckInfo(
    contact = "checkowner6",
    fixable = false,
    lastModified = "05/21/18")
public class standard_edition extends Check {

  public standard_edition(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
    runScope = Check.RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // val must return a non-null string here, since equalsIgnoreCase is called on it. For example,
    // 'true' or 'TRUE' gives FAILURE, and 'FALSE' or any other text gives SUCCESS.
    if(engine.val("DB_IS_SE").equalsIgnoreCase("TRUE")) {
      return Action.newJavaResult("FAILURE");
    }
    return Action.newJavaResult("SUCCESS");
  }

}
