package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Dispatcher OS Helper class.
 */
public class DispatcherOSHelper {

  /**
   * Copy Pfile from original source db home
   * with during upgrade parameters to target etc
   * folder, where any file matching the name:
   * init<sid>.ora is expected.
   *
   * @param sourcePath        - DB home
   * @param targetPath        - home/etc
   * @param duringUpgradePfile  initSID.ora
   * @param uc to get the value of the SID for the source database
   * @param logger the logger
   * @return - true if done, false otherwise
   * @throws AutoUpgException - exception
   */
  public static boolean copyPfile(String sourcePath,
                                  String targetPath,
                                  String duringUpgradePfile,
                                  UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {
    Language lang = Language.getInstance();
    // The target name comes from the SID, for example SID ORCL gives targetPath/initORCL.ora. The
    // source name is taken from duringUpgradePfile as given.
    String pFileName = targetPath + Constants.FILE_SEP + getPfileName(uc);
    File fileTarget = new File(pFileName);
    boolean pfileExists = false;
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", pFileName));
    // An existing target pfile is kept and never overwritten. Every normal return is true; failure
    // is signalled only by the exception.
    if (!fileTarget.exists()) {
      logger.info(lang.entxt("DISPATCHER_OS_NOT_FOUND_PFILE"));
      Path source = Paths.get(sourcePath + Constants.FILE_SEP + duringUpgradePfile);
      Path target = Paths.get(fileTarget.toURI());
      try {
        logger.info(lang.entxt("BEGIN")
                        + lang.entxt("DISPATCHER_OS_COPY_PFILE",
                                     source.toString(), target.toString()));
        // Files.copy without options throws if the target appeared after the existence check. That
        // IOException ends up as ERROR1600.
        Files.copy(source,target);
        logger.info(lang.entxt("END")
                        + lang.entxt("DISPATCHER_OS_COPY_PFILE",
                                     source.toString(), target.toString()));
        pfileExists=true;
      } catch (IOException e) {
        logger.info(lang.entxt("DISPATCHER_OS_PFILE_ERROR",
                                   e.getMessage()));
        // The cause is passed as ERROR1600, then '#', then the IO message; the IOException itself
        // is not chained.
        throw  new AutoUpgException(Constants.ERROR1600 + "#" + e.getMessage());
      }
    } else {
      logger.info(lang.entxt("DISPATCHER_OS_FOUND_PFILE"));
      pfileExists = true;
    }
    logger.info(lang.entxt("STOP"));
    return pfileExists;
  }

  /**
   * Gets pfile name
   *
   * @param uc the uc
   * @return the pfile name
   */
  private static String getPfileName(UpgradeConfig uc) {
    return "init" + uc.getSID() + ".ora";
  }

  /**
   * Remove an existing pfile after
   * the database has been deployed.
   *
   * @param path      - path
   * @param uc the uc
   * @param logger the logger
   */
  public static void removePfileAfterDbUpgrade(String path,
                                               UpgradeConfig uc, UpgLogger logger) {
    Language lang = Language.getInstance();
    String fileName = path + Constants.FILE_SEP + getPfileName(uc);
    File file = new File(fileName);
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", fileName));
    try {
      // A missing file is not an error. The delete result is ignored, and exceptions are only
      // logged at info level, so this cleanup never stops the caller.
      if (file.exists()) {
        logger.info(lang.entxt("BEGIN")
                        + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        logger.info(lang.entxt("END")
                        + lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName));
      }
    } catch (Exception e) {
      logger.info(lang.entxt("DISPATCHER_OS_DELETE_PFILE", fileName), e);
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * Writes final summary with stages and messages onto the console,
   * this is what usually is called console summary.
   *
   * @param jobID - The job identifier
   * @param logger the logger
   */
  public static void writeStageSummary(int jobID, UpgLogger logger) {
    Language lang = Language.getInstance();
    String summary = Utilities.generateStageSummary(jobID);
    // The summary is embedded in the localized message and then logged line by line.
    BufferedReader reader = new BufferedReader(new StringReader(lang.entxt("JOB_STAGE_SUMMARY", summary)));
    try {
      String str = reader.readLine();
      // All lines are padded on the right with spaces to the first line's length. For example, if
      // the first line has 40 characters, "abc" becomes "abc" followed by 37 spaces; longer lines
      // are left unchanged.
      int n = str.length();
      while (str != null) {
        str = String.format("%-" + n + "s", str);
        logger.info(str);
        str = reader.readLine();
    }
    } catch (IOException ee) {
      // A read failure only produces a warning, so the summary never fails the job.
      logger.warn(lang.entxt("IGNORABLE_EXCEPTION"));
    }
  }
}
