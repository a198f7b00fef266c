/*
 * Fails unless the pfile used during the upgrade sets compatible. The check is decided in Java and
 * returned as a direct result, with no SQL. When run, the fix copies the database's current
 * compatible value into both the during-upgrade and after-upgrade pfiles.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "EMOORE", fixable = false, lastModified = "05/13/17")
public class compatible_not_set extends Check {

  public compatible_not_set(final ChecksEngine engine)  {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    introducedInRelease = "18";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws Exception {

    // Only presence is tested: any non-null value passes, whatever version it names.
    String pFileParamValue = engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE);
    if (pFileParamValue != null) {
      return Action.newJavaResult("SUCCESS");
    }

    return Action.newJavaResult("FAILURE");
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, boolean run) throws Exception {

    // when run, write the current "compatible" value into both pfiles
    String parameter = "compatible";
    String value = null;
    if (run) {
      // The value is wrapped in single quotes for the pfile, so a current value of 12.1.0 is
      // written as '12.1.0'. When run is false, neither pfile is changed and only the Java fix
      // action is returned.
      value = "'" + engine.getParameterValue("compatible") + "'";
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }

    return Action.newJavaFix();
  }
}
