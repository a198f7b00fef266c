/*
 * Checks that the fast recovery area can hold the logs during upgrade, but only when an FRA is set
 * and the database runs in ARCHIVELOG mode. Otherwise it returns SUCCESS at once. It builds text
 * labels for the active modes and log types. Then it compares db_recovery_file_dest_size in the
 * during-upgrade pfile against the minimum FRA size, rounded to whole megabytes. The fixup first
 * checks that the disk has room for the growth, then writes the new size into both the
 * during-upgrade and after-upgrade pfiles.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>Checks that the fast recovery area is large enough for the upgrade.
 * The fixup sets db_recovery_file_dest_size in the pfile to the minimum required size.</p>
 */
@CheckInfo(contact = "devb", fixable = true, lastModified = "02/28/19")
public class min_recovery_area_size extends Check {
  private final Language lang = Language.getInstance();

  public min_recovery_area_size(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    String db_recovery_modes = null, db_recovery_logs = null;
    RecoveryInfo ri = engine.getRecoveryInfo();
    if (!ri.get_db_fra_set()) return Action.newJavaResult("SUCCESS");

    //archivelog mode
    String db_log_mode = engine.db_log_mode();
    // In any mode other than ARCHIVELOG, the check passes without looking at sizes.
    if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
      db_recovery_modes = "archivelog mode";
      if (ri.get_is_archivelog_in_fra()) {
        db_recovery_logs = "archived logs";
      } else {
        // If only archivelog mode applies and logs are not in the FRA, this stays null. It then
        // appears as the text "null" in the result string.
        db_recovery_logs = null;
      }
    } else {
      return Action.newJavaResult("SUCCESS");  //not in archivelog mode
    }

    //flashback mode
    if (!engine.db_flashback_on().equalsIgnoreCase("0")) {
      db_recovery_modes = "archivelog and flashback";
      if (ri.get_is_archivelog_in_fra()) {
        db_recovery_logs = "archived and flashback logs";
      } else {
        db_recovery_logs = "flashback logs";
      }
    }

// now do the actual work
    String pFileParamValue = engine.getParamFromPFile("db_recovery_file_dest_size", PFileScope.DURING_UPGRADE);
    boolean paramInpFile = (pFileParamValue != null);
    // The minimum is turned into megabytes and the cast to long drops any fraction, then "M" is
    // added.
    String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, ri.getMinFraSize(), ChecksEngine.Unit.MB) + "M";
    // Both sides go through convertToBytes, so the pfile value and the computed size are compared
    // on one scale.
    if (paramInpFile && engine.convertToBytes(pFileParamValue) >= engine.convertToBytes(newSizeMB)) { //nothing to do
      return Action.newJavaResult("SUCCESS");
    } else if (ri.getAdditionalSize() > 0 || ri.getMinFraSize() > ri.getLimit()) {
      return Action.newJavaResult(db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName() + "#"
          + engine.displayBytes(ri.getLimit()) + "#" + engine.displayBytes(ri.getUsed()) + "#"
          + engine.displayBytes(ri.getAvail()) + "#" + engine.displayBytes(ri.getMinFraSize()) + "#");
    } else {
      return Action.newJavaResult("SUCCESS");
    }
  }


  @Override
  public Action fixUpCode(String oh, String conName,boolean run) throws Exception {
    if (run) {
      RecoveryInfo ri = engine.getRecoveryInfo();
      // The growth needed is the minimum minus the space already used, compared with the usable
      // space at the FRA location.
      Long usableSpace = Utilities.getUsableSpace(ri.getName(), sql, logger);
      Long new_spacelimit = ri.getMinFraSize() - ri.getUsed();
      // Not enough room is logged in both the English and the local text, then thrown, so no pfile
      // is changed.
      if (usableSpace < new_spacelimit) {
        logger.error(
            lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit, ri.getName(), usableSpace),
            lang.txt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit, ri.getName(), usableSpace)
        );
        throw new IOException(lang.entxt("MIN_RECOVERY_SIZE_UNAVAILABLE", new_spacelimit, ri.getName(), usableSpace));
      }
      // The value is in bytes despite its name and is converted to MB next. For example, a 10 GB
      // limit plus 2 GB extra, against an 11 GB minimum, gives 12 GB.
      Long newLimitMB = Math.max(ri.getMinFraSize(), ri.getLimit() + ri.getAdditionalSize());
      String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, newLimitMB.longValue(), ChecksEngine.Unit.MB) + "M";
      engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }
    return Action.newJavaFix();
  }
}
