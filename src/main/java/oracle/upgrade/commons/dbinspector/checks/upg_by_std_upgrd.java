/*
 * Reports, at info severity, the cname values of SERVER-namespace rows in sys.registry$ whose cid
 * is absent from the engine's component map for the container. When the high version and the
 * database version strings match, it returns SUCCESS without querying. Otherwise it builds a NOT
 * IN list from the map keys and returns the matching names, separated by commas.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_alpha",
    fixable = false,
    lastModified = "02/20/19"
)
public class upg_by_std_upgrd extends Check {

  public upg_by_std_upgrd(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;

  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // if new version is the same as the old version, there is nothing to report
    if (engine.val("C_ORACLE_HIGH_VERSION_4_DOTS").equals(engine.val("DB_VERSION_4_DOTS"))) {
      return Action.newJavaResult("SUCCESS");
    }
    Map<String, Component> mapComps = engine.getComponents(conName);
    StringBuilder myComponentList = new StringBuilder();
    StringBuilder notMyComponentsList = new StringBuilder();

    // MISC and empty keys are left out of the exclusion list, so registry rows with those cids can
    // be reported. Keys go in between single quotes without escaping; for example, keys CATALOG
    // and XDB yield 'CATALOG','XDB'.
    for (String comp : mapComps.keySet()) {
      if (comp.equals("MISC") || comp.length() == 0) {
        continue;
      } else {
        myComponentList.append("'").append(comp).append("'").append(",");
      }
    }

    String query = "SELECT cname FROM sys.registry$ WHERE namespace='SERVER'";

    // With no usable keys, no NOT IN clause is added and every SERVER component is returned.
    if (myComponentList.length() > 0) {
      myComponentList.deleteCharAt(myComponentList.length() - 1);
      query += " and cid not in (" + myComponentList + ")";
    }

    List<String> notMyComps = sql.quickSQL(conName, query + ";");

    for (String notMyComp : notMyComps) {
      notMyComponentsList.append(notMyComp).append(", ");
    }
    if (notMyComponentsList.length() > 0) {
      // Removing the character at length-2 drops the comma of the last ", " pair, so "A, B, "
      // becomes "A, B ".
      notMyComponentsList.deleteCharAt(notMyComponentsList.length() - 2);
      return Action.newJavaResult(notMyComponentsList.toString());
    }
    return Action.newJavaResult("SUCCESS");
  }
}
