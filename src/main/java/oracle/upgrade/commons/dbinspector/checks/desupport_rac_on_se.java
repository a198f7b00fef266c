/*
 * Warns before upgrade when a Standard Edition database runs with cluster_database set to TRUE. It
 * returns a Java result of FAILURE in that case and SUCCESS otherwise, and in a CDB it looks only
 * at the root.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "02/20/2019")
public class desupport_rac_on_se extends Check {

  public desupport_rac_on_se(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "19.1";
    introducedInRelease = "19.3";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    boolean isCDB = engine.getUpgradeConfig().isCdb();
    // The && short-circuits, so conName is dereferenced only in a CDB, where it must not be null.
    boolean isRoot = (engine.getUpgradeConfig().isCdb()) && (conName.equals("CDB$ROOT"));
    // only checked in a non-CDB or in the CDB root
    if (isCDB && !isRoot) {
      return Action.newJavaResult("SUCCESS");
    }

    boolean isRacSEDB;
    if (engine.getUpgradeConfig().getDbEdition() == DbEdition.SE) {
      List<String> tmp = sql.quickSQL(conName,"SELECT 1 FROM sys.v$parameter WHERE upper(name) = 'CLUSTER_DATABASE' AND upper(value) = 'TRUE';",false);
      // Only a non-null list holding exactly one row counts as clustered. Other editions skip the
      // query and pass.
      isRacSEDB = (tmp != null) && (tmp.size() == 1);
    } else isRacSEDB = false;
    if (isRacSEDB)
      return Action.newJavaResult("FAILURE");
    else
      return Action.newJavaResult("SUCCESS");
  }

}
