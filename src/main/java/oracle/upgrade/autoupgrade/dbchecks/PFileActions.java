/*
 * Manages three parameter files in the job's temp directory: before, during and after upgrade.
 * Each is named with its scope prefix plus the SID and ".ora". createPFiles generates the before
 * file if it is missing and copies it into any missing during or after file. updatePFiles rebuilds
 * all three when any of them is missing or at least 24 hours old. customPFiles applies the
 * configured global and local add/delete edits to the during and after files.
 * removeHiddenParameters strips underscore parameters from those same two files when the config
 * asks for it.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * PFile management
 */
class PFileActions {

  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final UpgradeConfig uc;

  private final String duringUpgPFile;
  private final String afterUpgPFile;
  private final String beforeUpgPFile;

  PFileActions(final UpgradeConfig uc, final UpgLogger logger) {
    this.uc = uc;
    this.logger = logger;
    // For temp directory "/t" and SID "orcl", the path is "/t" + FILE_SEP + scope prefix +
    // "orcl.ora"; the three paths differ only in prefix.
    beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP +
                     PFileScope.BEFORE_UPGRADE.getFileNamePrefix() + uc.getSID() + ".ora";
    duringUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP +
                     PFileScope.DURING_UPGRADE.getFileNamePrefix() + uc.getSID() + ".ora";
    afterUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP +
                    PFileScope.AFTER_UPGRADE.getFileNamePrefix() + uc.getSID() + ".ora";
  }

  void createPFiles() throws IOException {
    // In UPGRADE deploy mode nothing is created, and existing files are left as they are.
    if (AutoUpgMain.settings.getDepMode() == DeployMode.UPGRADE) {
      return;
    }
    File before;
    if (!Files.exists(Paths.get(beforeUpgPFile))) {
      final PFileReplicator pfrBeforeUpg = new PFileReplicator(uc, logger, beforeUpgPFile);
      // Uses the path returned by the replicator as the source for the copies below.
      before = new File(pfrBeforeUpg.createPFile());
    } else {
      before = new File(beforeUpgPFile);
    }

    final File during = new File(duringUpgPFile);
    if (!during.exists()) {
      // The during and after files start as copies of the before file, and files that already
      // exist are not overwritten.
      Files.copy(before.toPath(), during.toPath());
    }

    final File after = new File(afterUpgPFile);
    if (!after.exists()) {
      Files.copy(before.toPath(), after.toPath());
    }
  }

  /**
   * Recreate the pfiles if any of them is missing or at least 24 hours old.
   * 
   * @throws java.io.IOException if can't create before/after pfile
   */
  void updatePFiles() throws IOException {
    logger.info(lang.entxt("START"));
    final File before = new File(beforeUpgPFile);
    final File during = new File(duringUpgPFile);
    final File after = new File(afterUpgPFile);
    if (before.exists() && during.exists() && after.exists()) {
      final LocalDateTime beforeM =
          LocalDateTime.ofInstant(Instant.ofEpochMilli(before.lastModified()),
                                  ZoneId.systemDefault());
      final LocalDateTime duringM =
          LocalDateTime.ofInstant(Instant.ofEpochMilli(during.lastModified()),
                                  ZoneId.systemDefault());
      final LocalDateTime afterM =
          LocalDateTime.ofInstant(Instant.ofEpochMilli(after.lastModified()),
                                  ZoneId.systemDefault());
      final LocalDateTime now = LocalDateTime.now();
      // until with HOURS counts whole hours only, so a file 23 h 59 min old counts as 23 and is
      // not too old.
      final boolean beforeIsTooOld = beforeM.until(now, ChronoUnit.HOURS) >= 24;
      final boolean duringIsTooOld = duringM.until(now, ChronoUnit.HOURS) >= 24;
      final boolean afterIsTooOld = afterM.until(now, ChronoUnit.HOURS) >= 24;
      if (beforeIsTooOld || duringIsTooOld || afterIsTooOld) {
        // All three are deleted together, so the copies createPFiles makes come from a freshly
        // generated before file.
        deletePFile(beforeUpgPFile);
        deletePFile(duringUpgPFile);
        deletePFile(afterUpgPFile);
        createPFiles();
      }
    } else {
      // If any one file is missing, all three are regenerated, so the set stays derived from one
      // before file.
      deletePFile(beforeUpgPFile);
      deletePFile(duringUpgPFile);
      deletePFile(afterUpgPFile);
      createPFiles();
    }
    logger.info(lang.entxt("STOP"));
  }

  private void deletePFile(final String pFile) {
    final File file = new File(pFile);
    // A failed delete only logs a warning; createPFiles then finds the file still present and
    // keeps it.
    if (file.exists() && !file.delete()) {
      logger.warn(lang.entxt("ERROR_DELETING_FILE", file.getAbsoluteFile()),
                  lang.txt("ERROR_DELETING_FILE", file.getAbsoluteFile()));
    }
  }

  void customPFiles() {
    boolean isSuccess = true;

    logger.info(lang.entxt("START"));

    // The during file is edited first, then the after file. A failure in one does not stop the
    // other, and failures are logged at info level rather than thrown.
    isSuccess = customPFileChanges(false,
                                   uc.getGlobalDelDuringUpgradePFile(),
                                   uc.getGlobalAddDuringUpgradePFile(),
                                   uc.getLocalDelDuringUpgradePFile(),
                                   uc.getLocalAddDuringUpgradePFile());

    if (!isSuccess) {
      logger.info(lang.entxt("CUSTOM_PFILE_CHANGES_ERROR", duringUpgPFile),
                  lang.txt("CUSTOM_PFILE_CHANGES_ERROR", duringUpgPFile));
    }

    isSuccess = customPFileChanges(true,
                                   uc.getGlobalDelAfterUpgradePFile(),
                                   uc.getGlobalAddAfterUpgradePFile(),
                                   uc.getLocalDelAfterUpgradePFile(),
                                   uc.getLocalAddAfterUpgradePFile());

    if (!isSuccess) {
      logger.info(lang.entxt("CUSTOM_PFILE_CHANGES_ERROR", afterUpgPFile),
                  lang.txt("CUSTOM_PFILE_CHANGES_ERROR", afterUpgPFile));
    }

    logger.info(lang.entxt("STOP"));
  }

  private boolean customPFileChanges(
    final boolean isAfterUpgradePFile,
    final String globalDelPFile,
    final String globalAddPFile,
    final String localDelPFile,
    final String localAddPFile
  ) {
    logger.info(lang.entxt("START"));
    // With all four edit sources null there is nothing to apply, so the method returns true before
    // the STOP log.
    if (globalDelPFile == null
        && globalAddPFile == null
        && localDelPFile == null
        && localAddPFile == null) {
      return true;
    }

    // Manage the during/after PFile
    final File upgPFile;
    if (isAfterUpgradePFile) {
      upgPFile = new File(afterUpgPFile);
    } else {
      upgPFile = new File(duringUpgPFile);
    }
    // If the target file does not exist, no edits are made and the method still returns true.
    if (upgPFile.exists()) {
      final PFileManager pfUpgPFile =
          PFileManager.newInstance(upgPFile, logger, uc.getInstanceName());
      try {
        return pfUpgPFile.addCustomPFileChanges(globalDelPFile,
                                                globalAddPFile,
                                                localDelPFile,
                                                localAddPFile);
      } catch (Exception e) {
        logger.error(lang.entxt("EXCEPTION_ERROR"),
                     e,
                     lang.txt("EXCEPTION_ERROR"));
        // Any exception from applying the edits is logged and reported as false instead of being
        // thrown.
        return false;
      }
    }
    logger.info(lang.entxt("STOP"));
    return true;
  }

  void removeHiddenParameters() {
    // Runs only when the config asks for underscore parameters to be removed; the before file is
    // never changed here.
    if (!uc.isRemoveUnderscoreParameters()) {
      return;
    }
    final List<String> pfiles = Arrays.asList(duringUpgPFile, afterUpgPFile);
    for (final String pfile: pfiles) {
      final PFileManager manager
              = PFileManager.newInstanceWithoutInstanceName(new File(pfile),logger);
      manager.removeHiddenParameters();
    }
  }

  String getDuringUpgPFile() {
    return duringUpgPFile;
  }

  String getAfterUpgPFile() {
    return afterUpgPFile;
  }

  String getBeforeUpgPFile() {
    return beforeUpgPFile;
  }

}
