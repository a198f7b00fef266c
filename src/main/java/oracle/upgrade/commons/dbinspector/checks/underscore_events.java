/*
 * Recommends a review when EVENT or _TRACE_EVENTS has a non-default value. checkCode reads the
 * parameter names from v$parameter and keeps only those that the engine does not mark as obsoleted
 * and that still appear in the pfile used during the upgrade. It returns the kept names joined by
 * commas, or SUCCESS when none remain.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_alpha",
    fixable = false,
    lastModified = "01/07/19"
)
public class underscore_events extends Check {

  public underscore_events(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;

  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    boolean isCheckPresent = false;
    String query =  engine.assemble(
      "SELECT name ",
      "FROM sys.v$parameter ",
      "WHERE UPPER(name) in ('EVENT', '_TRACE_EVENTS') AND",
      "      isdefault='FALSE';" );

    List<String> underscore_events_cursor = sql.quickSQL(conName,query);
    String aux = "SUCCESS";
    if (underscore_events_cursor.size() > 0) {
      StringBuilder result = new StringBuilder();
      for (String parameter : underscore_events_cursor) {
        if (!engine.parameterIsObsoleted(parameter)
          && engine.getParamFromPFile(parameter,PFileScope.DURING_UPGRADE) != null) {
          isCheckPresent = true;
          result.append(parameter).append(",");
        }
      }
      if (isCheckPresent) {
        // Drops the trailing comma. isCheckPresent guarantees that at least one name was appended,
        // so the builder is never empty here. For example, two kept names A and B give "A,B".
        aux = result.deleteCharAt(result.length()-1).toString();
      }
    }
    return Action.newJavaResult(aux);
  }
}
