/*
 * Reports FAILURE when olap_page_pool_size is set in the before-upgrade parameter file and also
 * appears in the during-upgrade or after-upgrade scope. The fix-up deletes it from those two
 * scopes and leaves the before-upgrade entry alone.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "upgdev2",
    fixable = false,
    lastModified = "02/07/19"
)
public class olap_page_pool_size extends Check {

  private final String OLAP_PAGE_POOL_SIZE = "olap_page_pool_size";
  
  public olap_page_pool_size(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = true;
    this.minIncVersion = "NONE";
    this.maxExcVersion = "NONE";
    this.introducedInRelease = "18";
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws Exception {
    String pFileParamValueBefore = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE,
        PFileScope.BEFORE_UPGRADE);
    String pFileParamValueDuring = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE,
        PFileScope.DURING_UPGRADE);
    String pFileParamValueAfter = engine.getParamFromPFile(OLAP_PAGE_POOL_SIZE,
        PFileScope.AFTER_UPGRADE);

    // With no before-upgrade value, the other two scopes are ignored, so this returns SUCCESS even
    // if they set the parameter.
    if (pFileParamValueBefore == null) {
      // olap_page_pool_size is not set
      return Action.newJavaResult("SUCCESS");
    } else {
      // FAILURE means the before-upgrade value exists and at least one of the during or after
      // values is non-null.
      if (pFileParamValueDuring == null && pFileParamValueAfter == null) {
        return Action.newJavaResult("SUCCESS");
      } else {
        return Action.newJavaResult("FAILURE");
      }
    }
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, final boolean run) throws Exception {
    // DELETE needs no value, so null is passed to both calls.
    String value = null;
    // Without run, the method only returns the fix action and changes nothing.
    if (run) {
      engine.fixUpPfile(OLAP_PAGE_POOL_SIZE, 
          value, 
          PFileOperation.DELETE, 
          PFileScope.DURING_UPGRADE);
      engine.fixUpPfile(OLAP_PAGE_POOL_SIZE,
          value, 
          PFileOperation.DELETE, 
          PFileScope.AFTER_UPGRADE);
    }
    return Action.newJavaFix();
  }
}
