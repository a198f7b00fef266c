/*
 * Reports when the archive log destination lacks usable disk space for the minimum archive log
 * generation. A missing or blank path counts as not enough space, and so does an IOException while
 * measuring it. The check fails only when the minimum is above zero, the destination name is
 * non-empty and the space test failed. Otherwise it returns SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>Checks that the archive log destination has enough usable space for the minimum archive log generation.</p>
 */
@CheckInfo(contact = "devb", fixable = false, lastModified = "02/28/19")
public class min_archive_dest_size extends Check {

  public min_archive_dest_size(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    stage = Stage.PRECHECKS;
    severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    boolean enoughFreeSpaceInHD;
    ArchiveInfo ai = engine.getArchiveInfo();
    String dest_name = ai.getDestName();
    long min_archivelog_gen = ai.getMinArchiveGen();
    try {

      String path = ai.getDestination();
      // Without a path no space can be measured, so the test counts as failed.
      if (path == null || path.trim().isEmpty()) {
        enoughFreeSpaceInHD = false;
      } else {
        enoughFreeSpaceInHD = (Utilities.getUsableSpace(path, sql, logger) >= min_archivelog_gen);
      }
    } catch (IOException e) {
      enoughFreeSpaceInHD = false;
    }
    // A minimum of zero or an empty destination name means there is nothing to check, so SUCCESS
    // is returned even if space could not be measured.
    if (min_archivelog_gen > 0 && !dest_name.isEmpty() && !enoughFreeSpaceInHD) {
      // The fields are separated by '#', with a trailing '#': path, destination name, then the
      // minimum size in readable form.
      return Action.newJavaResult(ai.getDestination() + "#" + dest_name + "#" + engine.displayBytes(min_archivelog_gen) + "#");
    } else {
      return Action.newJavaResult("SUCCESS");
    }
  }
}
