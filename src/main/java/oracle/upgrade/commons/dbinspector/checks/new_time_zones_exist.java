/*
 * Decides whether the database's time zone version is newer than the one the target release ships.
 * When it is, the fix-up copies the matching zone info files from the source home into a zoneinfo
 * directory under the engine's files base for this database. checkCode and fixUpCode both call
 * initFilesList first. That method fills tmpTargetDir and two parallel lists of seven paths, which
 * properTimezoneFilesWereCopiedAlready and the copy loop then read.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev1", fixable = true, lastModified = "02/12/19")
public class new_time_zones_exist extends Check {

  private final Language lang = Language.getInstance();
  /**
   * Paired by index with targetZoneInfoFileList: entry i is copied to target entry i, so both
   * lists must keep the same order and length.
   */
  private List<String> sourceZoneInfoFileList;
  private List<String> targetZoneInfoFileList;
  private String tmpTargetDir;
 
  public new_time_zones_exist(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = "NONE";
    this.maxExcVersion = "NONE";
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.mode = ExecutionMode.SHARED;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws UpgException {
    // Both values are parsed as integers, so a non-numeric string from either source throws
    // NumberFormatException.
    final int DB_TZ_VERSION = Integer.parseInt(Utilities.getTimeZone(uc, logger, sql, conName));
    final int C_LTZ_CONTENT_VER = Integer.parseInt(engine.val("C_LTZ_CONTENT_VER"));

    // Example: a database at version 35 against a C_LTZ_CONTENT_VER of 32 goes past this test,
    // while 32 against 32 returns SUCCESS at once.
    if (DB_TZ_VERSION <= C_LTZ_CONTENT_VER) {
      return Action.newJavaResult("SUCCESS");
    }
    
    initFilesList(conName);
    
    // The database is newer, but the check still passes if an earlier fix-up already placed all
    // seven files.
    if (properTimezoneFilesWereCopiedAlready()) {
      return Action.newJavaResult("SUCCESS");
    }

    // The failure detail is four fields joined with '#': DB_VERSION_4_DOTS, the database's time
    // zone version, C_ORACLE_VERSION_REPORT and C_LTZ_CONTENT_VER.
    return Action.newJavaResult(
        String.join("#", engine.val("DB_VERSION_4_DOTS"), String.valueOf(DB_TZ_VERSION), engine.val("C_ORACLE_VERSION_REPORT"), String.valueOf(C_LTZ_CONTENT_VER))
    );
  }

  /**
   * Reads targetZoneInfoFileList, so initFilesList must run first, and it returns false at the
   * first missing path. With NOFOLLOW_LINKS, a symbolic link counts as present even when its
   * target is missing.
   */
  private boolean properTimezoneFilesWereCopiedAlready() {
    for (String expectedFile : targetZoneInfoFileList) {
      if (!Files.exists(Paths.get(expectedFile), LinkOption.NOFOLLOW_LINKS)) {
        return false;
      }
    }
    
    return true;
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, final boolean run) throws Exception {
    if (!run) {
      return Action.newJavaFix();
    }

    // When the source and target homes are the same, the fix-up only warns and returns.
    if (uc.getSourceHome().equals(uc.getTargetHome())) {
      logger.warn(lang.entxt("NEW_TZ_FAIL"), lang.txt("NEW_TZ_FAIL"));
      return Action.newJavaFix();
    }
    
    initFilesList(conName);

    // The big and little subdirectories must exist before the copy loop reaches the last four
    // target paths.
    Utilities.createDir(tmpTargetDir + Constants.FILE_SEP + "big");
    Utilities.createDir(tmpTargetDir + Constants.FILE_SEP + "little");
    
    for (int i = 0; i < sourceZoneInfoFileList.size(); i++) {
      logger.info("Copying " + sourceZoneInfoFileList.get(i) + " to " + targetZoneInfoFileList.get(i));
      // Files.copy with no options throws FileAlreadyExistsException when the target path already
      // exists.
      Files.copy(Paths.get(sourceZoneInfoFileList.get(i)), Paths.get(targetZoneInfoFileList.get(i)));
    }
    
    return Action.newJavaFix();
  }

  private void initFilesList(final String conName) throws UpgException {
    String sourceDir = engine.getUpgradeConfig().getSourceHome() + Constants.FILE_SEP + "oracore" + Constants.FILE_SEP + "zoneinfo";
    // The database name is lower-cased, so a database named ORCL gives <filesBase>/orcl/zoneinfo
    // as tmpTargetDir.
    String preUpgDir = engine.getFilesBase() + Constants.FILE_SEP + engine.getUpgradeConfig().getDbName().toLowerCase();
    tmpTargetDir = preUpgDir + Constants.FILE_SEP + "zoneinfo";

    // The version is embedded in the file names: version 35 yields timezlrg_35.dat and
    // timezone_35.dat in each of the top, big and little directories.
    String version = Utilities.getTimeZone(uc, logger, sql, conName);
    sourceZoneInfoFileList = Arrays.asList(
        sourceDir + Constants.FILE_SEP + "readme.txt",
        sourceDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP + "timezone_" + version + ".dat",
        
        sourceDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezone_" + version + ".dat",
        
        sourceDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        sourceDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezone_" + version + ".dat");
    
    targetZoneInfoFileList = Arrays.asList(
        tmpTargetDir + Constants.FILE_SEP + "readme.txt",
        tmpTargetDir + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        tmpTargetDir + Constants.FILE_SEP + "timezone_" + version + ".dat",
        
        tmpTargetDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        tmpTargetDir + Constants.FILE_SEP + "big" + Constants.FILE_SEP + "timezone_" + version + ".dat",
        
        tmpTargetDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezlrg_" + version + ".dat",
        tmpTargetDir + Constants.FILE_SEP + "little" + Constants.FILE_SEP + "timezone_" + version + ".dat");
  }
}
