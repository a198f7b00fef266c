/*
 * Before upgrade, flags a fast recovery area that may lack room while the database is in
 * ARCHIVELOG mode. checkCode reads recovery figures from engine.getRecoveryInfo, log mode and
 * flashback state from the engine, and usable disk space from Utilities.getUsableSpace. It returns
 * SUCCESS or a '#'-separated report as a Java result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cwhite", fixable = false, lastModified = "07/26/19")
public class disk_space_for_recovery_area extends Check {

  private final Language    lang = Language.getInstance();

  public disk_space_for_recovery_area(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
    runScope = Check.RunScope.AUTOUPGRADE;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception  {
    String db_recovery_modes = null;
    String db_recovery_logs = null;
    RecoveryInfo ri = engine.getRecoveryInfo();
    // With no fast recovery area set there is nothing to check. Databases not in ARCHIVELOG mode
    // also reach SUCCESS, at the end of the method.
    if (!ri.get_db_fra_set()) { return Action.newJavaResult("SUCCESS");}
    String db_log_mode = engine.db_log_mode();
    if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
      db_recovery_modes = "archivelog mode";
      if (ri.get_is_archivelog_in_fra())
          db_recovery_logs = "archived logs";
      // Any flashback value other than "0" widens the labels. In that case db_recovery_logs names
      // flashback logs even when the archived logs are not in the recovery area.
      if (!engine.db_flashback_on().equalsIgnoreCase("0")) {
        db_recovery_modes = "archivelog and flashback";
        if (ri.get_is_archivelog_in_fra())
            db_recovery_logs = "archived and flashback logs";
        else
          db_recovery_logs = "flashback logs";
      }
      long usableSpace = Utilities.getUsableSpace(ri.getName(), sql, logger);
      String pFileParamValue = engine.getParamFromPFile("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);
      boolean paramInpFile = pFileParamValue != null;
      // The cast drops any fraction, so a converted 2048.7 becomes "2048M". That value is then
      // compared with the pfile value, after both go through convertToBytes.
      String newSizeMB = (long)engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB) + "M";
      // Both failing cases need usable space below getMinFreespaceReqd. The first also needs the
      // pfile to set db_recovery_file_dest_size to at least newSizeMB; a smaller pfile value falls
      // through to the second test. The second needs the minimum size to be below the current
      // limit. Both cases return modes, logs, name, limit, used, available, minimum size and
      // usable space, each followed by '#'.
      if (paramInpFile && (engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB)) && (usableSpace < ri.getMinFreespaceReqd())) {
        return Action.newJavaResult(db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName() + "#" + engine.displayBytes(ri.getLimit())
            + "#" + engine.displayBytes(ri.getUsed()) + "#" + engine.displayBytes(ri.getAvail()) + "#" + engine.displayBytes(ri.getMinFraSize()) + "#"
            + engine.displayBytes(usableSpace) + "#");
      } else if (ri.getMinFraSize() < ri.getLimit() && usableSpace < ri.getMinFreespaceReqd()) {
        return Action.newJavaResult(db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName() + "#" + engine.displayBytes(ri.getLimit())
            + "#" + engine.displayBytes(ri.getUsed()) + "#" + engine.displayBytes(ri.getAvail()) + "#" + engine.displayBytes(ri.getMinFraSize()) + "#"
            + engine.displayBytes(usableSpace) + "#");
      }
      return Action.newJavaResult("SUCCESS");
    }  return Action.newJavaResult("SUCCESS");
  }

}
