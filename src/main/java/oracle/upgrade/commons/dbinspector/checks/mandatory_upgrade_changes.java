/*
 * Checks for, and on request applies, the pfile edits the engine lists as mandatory, without
 * asking the user. Each entry names an operation (set, remove, update or disable) and a parameter.
 * scanParameters runs both phases. With fix false, each helper adds a text line to
 * mandatoryParams, and checkCode reports SUCCESS only when that list stays empty. With fix true,
 * the same helpers edit the pfiles through the engine instead. The list is never cleared, so
 * repeated checkCode calls on one instance add to it.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Will perform all necessary and mandatory pfile changes without prompting the user.
 */
@CheckInfo(contact = "DEVA", fixable = true, lastModified = "04/02/18")
public class mandatory_upgrade_changes extends Check {

  /**
   * Filled only while scanParameters runs with fix false; holds strings such as name='value',
   * name='remove', name='update' or event=value.
   */
  private List<String> mandatoryParams = new ArrayList<>();

  public mandatory_upgrade_changes(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
    serialFixUp = true;
    runScope = RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    // False means the helpers only record what would change; no pfile is touched here.
    scanParameters(false);
    if (mandatoryParams.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    } else {
      // The engine turns the collected strings into one table, using '#' and the heading
      // Parameter.
      return Action.newJavaResult(engine.serializeTable(mandatoryParams, "#", "Parameter"));
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName,boolean run) throws Exception {
    // When run is false, no pfile is changed and only the empty fix action is returned.
    if (run) {
      scanParameters(true);
    }
    return Action.newJavaFix();
  }

  private void scanParameters(boolean fix) throws Exception {
    List<String> mandatory_pFile_changes = engine.getMandatoryPFileChanges();
    for (String paramEntry: mandatory_pFile_changes) {
      // The limit of 2 splits only at the first dot, so a trace of "set.a.b=x" gives type "set"
      // and part[1] "a.b=x". Both part[1] and entry[1] are indexed directly, so every entry needs
      // a dot and an equals sign.
      String[] part = paramEntry.split("\\.", 2);
      String type = part[0];
      // This split cuts at every '=', so value holds only the text between the first and second
      // '='.
      String[] entry = part[1].split("=");
      String paramName = entry[0];
      String value = entry[1];

      // Matching uses startsWith, so an entry is routed by its prefix. An entry whose type matches
      // none of the four prefixes is skipped without notice.
      if (type.startsWith("set")) {
        setParams(paramName, value, fix);
      } else if (type.startsWith("remove")) {
        removeParams(paramName, fix);
      } else if (type.startsWith("update")) {
        updateParams(paramName, fix);
      } else if (type.startsWith("disable")) {
        // Unlike the other operations, disable passes the value, not the name, as the event to
        // look for.
        disableParams(value, fix);
      }
    }
  }

  /**
   * Compares against the value wrapped in single quotes, so value abc matches only a pfile value
   * of 'abc'. An absent parameter also counts as a mismatch.
   */
  private void setParams(String paramName, String value, boolean fix) throws Exception {
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
    if ( pFileParamValue == null || !pFileParamValue.equals(quotes(value))) {
      if (fix) {
        engine.fixUpPfile(paramName, quotes(value), PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      } else {
        mandatoryParams.add(formatParamVal(paramName, value));
      }
    }
  }

  private void removeParams(String paramName, boolean fix) throws Exception {
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
    // Acts only when the parameter is present in the during-upgrade pfile.
    if (pFileParamValue != null) {
      if (fix) {
        engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
        // also delete the param from the after-upgrade pfile, except for local_listener.
        if (!paramName.equalsIgnoreCase("local_listener"))
          engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
      } else {
        // Recorded as name='remove' so the report shows the action in the value column.
        mandatoryParams.add(formatParamVal(paramName, "remove"));
      }
    }
  }

  private void updateParams(String paramName, boolean fix) throws Exception {
    // The parameter must be a key in getAllParameters, since isRenamed is called on the lookup
    // result directly.
    boolean parameterWasRenamed = engine.getAllParameters().get(paramName).isRenamed();
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
    // Only a parameter that is both in the pfile and marked renamed is handled. The fix rewrites
    // the diagnostic and audit destinations whatever paramName is.
    if (pFileParamValue != null && parameterWasRenamed) {
      if (fix) {

        boolean diagnostic_dest_isSpecified = engine.getAllParameters().get("diagnostic_dest").isSpecified();
        boolean core_dump_dest_isSpecified = engine.getAllParameters().get("core_dump_dest").isSpecified();
        boolean background_dump_dest_isSpecified = engine.getAllParameters().get("background_dump_dest").isSpecified();
        boolean user_dump_dest_isSpecified = engine.getAllParameters().get("user_dump_dest").isSpecified();

        String diagnostic_dest;

        // Takes the first specified value in this order: diagnostic_dest, core_dump_dest,
        // background_dump_dest, user_dump_dest. If none is specified, the target base is used.
        if (diagnostic_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get("diagnostic_dest").getValue();
        } else if (core_dump_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get("core_dump_dest").getValue();
        } else if (background_dump_dest_isSpecified ) {
          diagnostic_dest = engine.getAllParameters().get("background_dump_dest").getValue();
        } else if (user_dump_dest_isSpecified ) {
          diagnostic_dest = engine.getAllParameters().get("user_dump_dest").getValue();
        } else {
          diagnostic_dest = uc.getTargetBase();
        }
        // Any chosen path that contains the source base is replaced by the target base. So a dump
        // destination under the old base becomes the new base.
        if (diagnostic_dest.contains(uc.getSourceBase())) {
          diagnostic_dest = uc.getTargetBase();
        }
//set diagnostic dest to the string computed in prior steps. Delete dump dest values.
        engine.fixUpPfile("diagnostic_dest", quotes(diagnostic_dest), PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        engine.fixUpPfile("core_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        engine.fixUpPfile("background_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        engine.fixUpPfile("user_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
//handle audit_file_dest
        boolean audit_file_dest_isSpecified = engine.getAllParameters().get("audit_file_dest").isSpecified();
        if (audit_file_dest_isSpecified) {
          String audit_file_dest_val = engine.getAllParameters().get("audit_file_dest").getValue();
          if (audit_file_dest_val.contains(uc.getSourceBase())) {
            engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
          }
          if (audit_file_dest_val.contains(uc.getSourceHome())) {
            engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
          }
        }
      } else {
        // Recorded as name='update' for the report.
        mandatoryParams.add(formatParamVal(paramName, "update"));
      }
    }
  }

  private void disableParams(String value, boolean fix) throws Exception {
    // Looks up the event by the text from the entry. Only the during-upgrade pfile is read or
    // edited.
    String pFileParamValue = engine.readEventFromPFile(value, PFileScope.DURING_UPGRADE);
    if (pFileParamValue != null && pFileParamValue.contains(value)) {
      if (fix) {
        engine.deleteEventInPfile(value, PFileScope.DURING_UPGRADE);
      } else {
        // Event entries are reported without quotes, unlike the other operations.
        mandatoryParams.add("event=" + value);
      }
    }
  }

  /**
   * Adds single quotes around the text without escaping quotes inside it.
   */
  private String quotes(String string) {
    return "'" + string + "'";
  }

  private String formatParamVal(String pName, String pVal) {
    return pName + "=" + quotes(pVal);
  }
}
