/*
 * Helpers for the upgrade driver. They derive per-container log and restart file names from the
 * container and database names, and estimate how many catctl phases an upgrade will run.
 * getPhaseCount produces phase.log once by running catctl.pl from the target home, checks it for
 * errors, and reads the last phase number back through getTotalNumberOfPhases. It falls back to
 * 100 phases when anything fails. adjustDBRecoveryDestSize runs an anonymous PL/SQL block on
 * CDB$ROOT that may enlarge the fast recovery area according to the number of invalid objects.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Performs various operations
 *
 */
public final class DbUpgUtils {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;

  private static final long C_5G = 705032704;
  private static final long C_SIZE = 260000;

  public DbUpgUtils(UpgradeConfig upgCfg, UpgLogger logger) {
    this.upgCfg = upgCfg;
    this.logger = logger;
  }

  /**
   * Gets the last phase number from the phase.log file and returns the last phase count
   *
   * @param utilities
   * @param upglogFile
   * @return
   */
  private long getTotalNumberOfPhases(Utilities utilities, String upglogFile) {
    String value = null;
    List<String> logFileAry = null;
    String PHASETAG1 = "[phase ";
    String[] phaseNo = null;
    long retPhaseNo = 0;

    logger.info(lang.entxt("START"));

    try {
      logFileAry = utilities.autoReadFileToAry(upglogFile);
    } catch (UpgException e) {
      retPhaseNo = -1;
    }
    if (retPhaseNo == -1) {
      logger.info(lang.entxt("STOP"));
      return 0;
    }
    ListIterator<String> listIterator = logFileAry.listIterator(logFileAry.size());
    // iterate over the list in reverse order to get the last phase number
    while (listIterator.hasPrevious()) {
      value = listIterator.previous();
      // get tokens of string
      if (value.contains(PHASETAG1)) {
        // The number is taken between the first space and the first ']'. This relies on the line
        // starting with the tag: "[phase 12] x" splits to "12" and returns 13.
        phaseNo = value.split(" ", 2);
        value = phaseNo[1];
        value = value.trim();
        phaseNo = value.split("]", 2);
        // get the first element and type cast it to long
        value = phaseNo[0];
        retPhaseNo = Long.parseLong(value) + 1;
        break;
      }
    }
    logger.info(lang.entxt("STOP"));
    return retPhaseNo;
  }

  /**
   * CDB$ROOT maps to "cdbroot", a null container maps to the database name, and every non-word
   * character becomes '_'. For example, PDB$SEED gives "pdb_seed".
   */
  private String getLogName(String containerName, String dbName) {
    String logName = "";
    if (containerName != null) {
      if (containerName.equalsIgnoreCase("CDB$ROOT")) {
        logName = "cdbroot";
      } else {
        logName = containerName;
      }
    } else {
      logName = dbName;
    }
    logName = logName.replaceAll("\\W", "_");
    logName = logName.toLowerCase();

    return logName;
  }

  /**
   * Gets the file name for the resume log.
   *
   * @param containerName
   * @return String Restart Log
   */
  public String getResumeName(String containerName, String dbName) {
    String restartLog = "";
    if (containerName != null) {
      restartLog = dbName + "-" + getLogName(containerName, dbName);
    } else {
      restartLog = dbName;
    }
    restartLog = restartLog.replaceAll("\\W", "_");
    restartLog = restartLog.toLowerCase();
    restartLog = upgCfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + restartLog
        + ".restart";

    return restartLog;
  }

  /**
   * The result is a prefix to which the caller appends the rest of the name. Otherwise it is
   * formattedDate directly followed by the sanitised log name, with no separator.
   */
  public String getCatctlLogFile(String containerName, String dbName, boolean getIdentifier,
                                 String formattedDate) {
    String retUpgLog;

    // For the root on a 19c or later target the catctl log name is the formatted date alone
    if (getIdentifier) {
      if (containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")) {
        String targetVersion = upgCfg.getTargetVersion();
        String OJVM19CVERSION = "19.0.0.0.0";
        int cmpVersions =
            oracle.upgrade.commons.helpers.Utilities.cmpVersions(targetVersion, OJVM19CVERSION);
        // cmpVersions is non-negative when the target version is at or above the 19 reference, so
        // only then is the container suffix dropped for the root.
        if (cmpVersions >= 0) {
          retUpgLog = formattedDate;
          return retUpgLog;
        }
      }
    }
    retUpgLog = formattedDate + getLogName(containerName, dbName);

    return retUpgLog;
  }

  /**
   * Falls back to 100 phases when catctl fails, when phase.log shows errors, or when no phase
   * number can be read, so the caller always gets a positive count.
   */
  public long getPhaseCount(Utilities utilities, CheckForErrors checkForErrors,
                            ExecuteProcess executeProcess, String containerName) {
    String msgeng = "";
    String msgloc = "";
    String targetHome = upgCfg.getTargetHome();
    String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
    Integer DEFAULTMAXPHASES = 100;
    String upgradeSql = "catupgrd.sql";
    String phaseLog =
        upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + "phase.log";
    String oracleperl =
        targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP
            + "perl";
    String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
    long retCount = 0;
    int retStat = 0;
    String retStr = "";
    File file = new File(phaseLog);

    logger.info(lang.entxt("START"));

    // catctl.pl is run with -y on catupgrd.sql only when phase.log is absent, so an existing file
    // from an earlier run is reused as is. The log path is handed to doCmds for the output.
    if (!file.exists()) {
      List<String> runCommand = new ArrayList<>();
      runCommand.add(oracleperl);
      runCommand.add(catctlPL);
      runCommand.add("-d");
      runCommand.add(targetAdmin);
      runCommand.add("-y");
      runCommand.add("catupgrd.sql");

      ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, phaseLog);

      // Any non-zero process exit code is collapsed to 1.
      retStat = (pResult.errorCode == 0) ? 0 : 1;
    }

    // Errors found in phase.log count as failure even when the file was reused and no process ran.
    if (checkForErrors.checkFile(containerName, phaseLog) == 1) {
      retStat = 1;
    }

    if (retStat != 0) {
      retCount = DEFAULTMAXPHASES;
    } else {
      retCount = getTotalNumberOfPhases(utilities, phaseLog);
      // A log without any phase tag is treated like a failure.
      if (retCount == 0) {
        retCount = DEFAULTMAXPHASES;
      }
    }

    msgeng = lang.entxt("PHASE_COUNT_NUMBER", Long.toString(retCount));
    msgloc = lang.txt("PHASE_COUNT_NUMBER", Long.toString(retCount));
    logger.info(msgeng, msgloc);

    logger.info(lang.entxt("STOP"));
    return retCount;
  }

  /**
   * Only runs when the deploy mode is neither UPGRADE nor FIXUPS. Every failure is logged as a
   * warning and nothing is propagated, so the upgrade continues either way.
   */
  public void adjustDBRecoveryDestSize(UpgradeConfig upgCfg, ExecuteSql executeSql)
      throws AutoUpgException {

    upgCfg.getTargetHome();

    if (!AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE)
        && !AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS))
     {
      // Reserves 260000 bytes per invalid object plus a margin. For 1000 objects, size_min is
      // 260000000, and 20% of that (52000000) is below 5000000000, so size_min becomes 312000000.
      // The limit is raised only when free space is below that.
      String query = "declare\n" + "  cnt number;\n" + "  size_min number;\n"
          + "  space_limit number;\n" + "  space_used number; \n" + "begin\n"
          + "  --query invalid object number\n"
          + "  select count(*) into cnt from cdb_objects where status='INVALID';\n"
          + "  if(cnt>0)\n" + "  then\n"
          + "    -- calculate minimum size required, based on our tests, assume 0.26M per object\n"
          + "    size_min:=cnt*260000;\n"
          + "    -- check current fast recovery area status(we always assume db flashback is set correctly)\n"
          + "    execute immediate 'select SPACE_LIMIT,SPACE_USED from V$RECOVERY_FILE_DEST where con_id=0'"
          + "into space_limit,space_used;\n"
          + "    -- adjust minimum size, either 5G more or 20% more, use smaller one\n"
          + "    if(size_min*0.2>5000000000)\n" + "    then\n"
          + "      size_min:=size_min+5000000000;\n" + "    else\n"
          + "      size_min:=size_min*1.2;\n" + "    end if;\n"
          + "    if((space_limit-space_used)<size_min)\n" + "    then\n"
          + "      -- alter fast recovery area size\n"
          + "      execute immediate 'alter system set db_recovery_file_dest_size='||(space_used+size_min);\n"
          + "    end if;    \n" + "  end if;\n"
          + "  dbms_output.put_line('True--'||cnt||'--'||size_min||'--'||space_used||'--'||space_limit);\n"
          + "Exception \n" + "  when others \n" + "  then  \n"
          + "    dbms_output.put_line(SQLCODE||'-ERROR-'||SQLERRM);\n" + "end;\n" + "/";
      try {
        // The block prints a single "True--…" line on success, including when there are no invalid
        // objects, or "<code>-ERROR-<message>" from its own exception handler. Only the first
        // output line is inspected.
        String ret = (String) executeSql.quickSQL("CDB$ROOT", query).get(0);
        // A null result or the block's error line gets the same warning as a thrown exception.
        if (ret == null || !ret.startsWith("True")) {
          String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
          String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
          logger.warn(msgeng, msgloc);
        }
      } catch (Exception ee) {
        String msgeng = lang.entxt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
        String msgloc = lang.txt("ADJUST_DB_RECOVERY_FILE_DEST_SIZE_EXCEPTION");
        logger.warn(msgeng, msgloc);
      }
    }
    return;
  }
}
