package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Creates the SPFILE of the upgraded database from the after-upgrade PFILE.
 * The SPFILE is created at the location given by the SPFILE parameter in
 * init[sid].ora, or at the default location if that parameter is not found.
 */

public final class DbCreateSpFile {
  private final Language lang = Language.getInstance();
  private final String containerName;
  private final String targetHome;
  private final String sid;
  private final String tmpDir;
  private final String afterUpgradePfile;
  private final String dbName;
  private String oraBaseConfig = "";
  private String sqlRetBuffer = "";
  private String exceptionString = null;

  public final String STARTMSG = lang.entxt("START");
  public final String STOPMSG = lang.entxt("STOP");
  public final String BEGINMSG = lang.entxt("BEGIN");
  public final String ENDMSG = lang.entxt("END");

  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;
  private final BlockingQueue<String> queue;

  public DbCreateSpFile(final UpgradeConfig upgCfg, final UpgLogger logger,
      final ExecuteSql executeSql, final CheckForErrors checkForErrors,
      final BlockingQueue<String> queue) {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
    this.queue = queue;
    // In a CDB the statement runs in CDB$ROOT. Otherwise a null container is passed to both
    // doSqlCmds and checkBuf.
    if (upgCfg.isCdb()) {
      this.containerName = "CDB$ROOT";
    } else {
      this.containerName = null;
    }
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
    this.afterUpgradePfile = tmpDir + Constants.FILE_SEP + 
                             PFileScope.AFTER_UPGRADE.getFileNamePrefix() + sid + ".ora";
    this.dbName = upgCfg.getDbName().toLowerCase();
  }

  /**
   * Creates the SPFile from the after-upgrade PFile using the spfile
   * information from the upgraded init.ora file.
   * 
   * @return retStat The SQLPLUS error part of this method
   * @exception AutoUpgException
   *              If the error message could not be put on the queue
   */
  public int fromPfile() throws AutoUpgException {
    int retStat = 0;
    logger.info(STARTMSG);
    logger.info(BEGINMSG + lang.entxt("CREATE_SP"));
    try {
      // Get Oracle Base configuration location
      this.oraBaseConfig = getConfigLocation();
      Path initFile = getInitFilePath();
      String spLocation = getSpFileLocation(initFile);

      // If not found, this is a default UNIX or WINDOWS installation
      spLocation = getDefaultSpFileLocation(spLocation);

      // Using sqlplus, create SPFILE
      retStat = createSpFile(spLocation);
      // checkStatus does not throw. It only logs and sets exceptionString for the finally block,
      // so retStat is still returned.
      checkStatus(retStat);

    } catch (IOException e) {
      // An I/O failure returns 1 and also queues its message in the finally block.
      retStat = 1;
      logger.info(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
      final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
      final String msgloc = lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
      exceptionString = Constants.ERROR1407 + "#" + lang.txt("CREATE_SP_FAIL") + " " +dbName + " " +
                        msgloc + e.getMessage();
    } finally {
      logger.info(ENDMSG + lang.entxt("CREATE_SP"));
      logger.info(STOPMSG);
      // This runs in finally, so a message is queued both for an I/O failure and for a SQL failure
      // set by checkStatus. If the put is interrupted, it becomes an AutoUpgException.
      if (exceptionString != null) {
        try {
          this.queue.put(exceptionString);
        } catch (InterruptedException ee) {
          throw new AutoUpgException(exceptionString + " " +ee.getMessage());
        }
      }
    }

    return retStat;
  }

  /**
   * Builds the path of the initialization file init[sid].ora under
   * ORACLE_BASE_CONFIG (or ORACLE_HOME if the configuration location is not
   * known): the database directory on windows, the dbs directory otherwise.
   * 
   * @return initFile path of the initialization file
   */
  private Path getInitFilePath() {
    // A null config base, from a failed lookup, falls back to the target ORACLE_HOME. The same
    // rule is used in the spfile default and the home/base substitution.
    final String targetConfig = (oraBaseConfig != null) ? oraBaseConfig : targetHome;
    Path initFile = null;
    logger.info(STARTMSG);
    // Identify init.ora file location
    if (Constants.IS_WINDOWS) {
      initFile = Paths.get(targetConfig, "database", "init" + sid + ".ora");
    } else {
      initFile = Paths.get(targetConfig, "dbs", "init" + sid + ".ora");
    }

    logger.info(lang.entxt("SP_INIT_FILE", initFile.toString()));
    logger.info(STOPMSG);
    return initFile;
  }

  /**
   * Get Oracle base configuration location of the target environment.
   * 
   * @return retConfigLoc Oracle base configuration or null if it could not be
   *         obtained
   */
  private String getConfigLocation() {
    ExecutionEnv executionEnv = ExecutionEnv.getTargetEnv(this.upgCfg);
    ExecuteProcess executeProcess = new ExecuteProcess(executionEnv, this.logger);
    String retConfigLoc = "";
    logger.info(STARTMSG);
    try {
      retConfigLoc = Utilities.getOracleConfigBase(executionEnv, executeProcess,
          logger, dbName);
    } catch (UpgException e) {
      // Null marks a failed lookup, and every caller treats it as "use targetHome".
      retConfigLoc = null;
    }
    logger.info(STOPMSG);
    return retConfigLoc;
  }

  /**
   * Sets the spfile location to a default value if not already set
   * (null is parameter). For WINDOWS:
   * +ORACLE_BASE_CONFIG+database+spfile[sid].ora
   * For LINUX:
   * +ORACLE_BASE_CONFIG+dbs+spfile[sid].ora
   * ORACLE_HOME is used instead of ORACLE_BASE_CONFIG if the latter is not
   * known.
   * 
   * @param spLocation
   *          spfile location if exists, or null otherwise
   * @return spLocation given value if not null, or default one if null
   */
  private String getDefaultSpFileLocation(String spLocation) {
    String spRetLocation = spLocation;
    logger.info(STARTMSG);
    if (spRetLocation == null) {
      final String targetConfig = (oraBaseConfig != null) ? oraBaseConfig : targetHome;
      if (Constants.IS_WINDOWS) {
        spRetLocation = targetConfig + Constants.FILE_SEP + "database" + Constants.FILE_SEP +
                        "spfile" + sid + ".ora";
      } else {
        spRetLocation = targetConfig + Constants.FILE_SEP + "dbs" + Constants.FILE_SEP +
                        "spfile" + sid + ".ora";
      }

      final String msgeng = lang.entxt("SP_FILENAME", dbName, spRetLocation);
      logger.info(msgeng);
    }
    logger.info(STOPMSG);
    return spRetLocation;
  }

  /**
   * To get SPFILE locations, need to match pattern in init parameter file:
   * spfile=+ASM/DBNAME/PARAMETERFILE/spfile.ora
   * 
   * @param initFile
   *          Init.ora file name
   * @return spFileLocation spfile location, or null if not found or the file
   *         is not readable
   * @exception IOException
   *              Cannot read file
   */
  private String getSpFileLocation(Path initFile) throws IOException {
    String spFileLocation = null;
    String currentLine = null;
    String targetConfig = (oraBaseConfig != null) ? oraBaseConfig : targetHome;
    logger.info(STARTMSG);
    // An unreadable init file is not an error. Returning null makes the caller fall back to the
    // default spfile location.
    if (!Files.isReadable(initFile)) {
      logger.info(lang.entxt("FILE_NOT_READABLE", initFile),
          lang.txt("FILE_NOT_READABLE", initFile));
      logger.info(STOPMSG);
      return spFileLocation;
    }

    try (final BufferedReader reader = Files.newBufferedReader(initFile, Charset.forName("UTF-8"))) {
      while ((currentLine = reader.readLine()) != null) {
        // Only the first line that starts with lowercase "spfile" is used. The value is everything
        // after its first "=", untrimmed. For example, "spfile='/u01/app/db19/dbs/spfileORCL.ora'"
        // with source home /u01/app/db19 gives <targetConfig>/dbs/spfileORCL.ora.
        if (currentLine.startsWith("spfile")) {
          spFileLocation = currentLine.substring(currentLine.indexOf("=") + 1);
          logger.info(lang.entxt("SP_ORIG_INIT_FILE", spFileLocation));
          // Replace original ORACLE_HOME, or else ORACLE_BASE, with target
          if (spFileLocation.contains(upgCfg.getSourceHome())) {
            spFileLocation = spFileLocation.replace(upgCfg.getSourceHome(), targetConfig);
          } else {
            spFileLocation = spFileLocation.replace(upgCfg.getSourceBase(), targetConfig);
          }
          // Remove single quotes
          spFileLocation = spFileLocation.replace("'", "");
          logger.info(lang.entxt("SP_RETURN_INIT_FILE", spFileLocation));
          break;
        }
      }
    }
    logger.info(STOPMSG);
    return spFileLocation;
  }

  /**
   * Creates SPFILE from the after-upgrade PFILE using SQLPLUS
   * 
   * @param spLocation
   *          Where SPFILE should be created
   * @return retStat Non-zero if errors were found in the sqlplus output
   */
  private int createSpFile(String spLocation) {
    // This builds, for example, CREATE SPFILE='/x/dbs/spfileORCL.ora' FROM
    // PFILE='<tmpDir>/<prefix>ORCL.ora';
    final String createSPSqlCmd = "CREATE SPFILE='" + spLocation + "' FROM  PFILE='" +
                                  afterUpgradePfile + "';\n";
    final ArrayList<String> sqlCommands = new ArrayList<String>();
    int retStat = 0;
    logger.info(STARTMSG);
    sqlCommands.add(createSPSqlCmd);
    sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);
    if (sqlRetBuffer != null && sqlRetBuffer.length() > 0) {
      logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
    }
    // Any non-zero value from checkBuf is treated by checkStatus as a failed creation.
    retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
    logger.info(STOPMSG);
    return retStat;
  }

  /**
   * Writes messages to log using retStat value, and sets the error message on
   * failure
   */
  private void checkStatus(int retStat) {
    logger.info(STARTMSG);
    if (retStat != 0) {
      logger.error(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
      // The queued message has the form ERROR1407#<text> <dbName> <sqlplus output>.
      exceptionString = Constants.ERROR1407 + "#" +lang.txt("CREATE_SP_FAIL") + " " + dbName +
                        " " + sqlRetBuffer;      
    } else {
      logger.info(lang.entxt("CREATE_SP_SUCCEED"), lang.txt("CREATE_SP_SUCCEED"));
    }
    logger.info(STOPMSG);
  }
}
