/*
 * Upgrades the time zone data of a non-CDB database, or of CDB$ROOT followed by each PDB, by
 * feeding four SQL scripts in order into one sqlplus session per container. checkCode compares the
 * database's time zone version with C_LTZ_CONTENT_VER, and fixUpCode prepares the log directory
 * and takes the CDB or non-CDB path. Each container runs as an UpgTarget Callable on an executor.
 * Its call method drives sqlplus, a reader thread copies the output to a per-container log and
 * watches for markers and errors, and waitForScriptToEnd polls the state that thread writes. The
 * explode flag is shared by every target.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

@CheckInfo(contact = "upgdev1", fixable = true, lastModified = "01/14/19")
public class old_time_zones_exist extends Check {

  private final Language lang = Language.getInstance();
  /**
   * Log directory shared by all targets, <filesBase>/<dbName>/TimeZone, where each container
   * writes its own <target>.log.
   */
  private final String timeZoneLogsBase = engine.getFilesBase() + File.separator +
      uc.getDbName() +
      File.separator +
      "TimeZone";

  /**
   * Set by any reader thread on an unignored SQL error or a read failure; every UpgTarget of this
   * check reads it, so one container's error makes the others stop at their next check.
   */
  private final AtomicBoolean explode = new AtomicBoolean(false);


  public old_time_zones_exist(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = "NONE";
    this.maxExcVersion = "NONE";
    this.stage = Stage.POSTCHECKS;
    this.severity = Severity.WARNING;
    this.serialFixUp = true;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws UpgException {
    final String DB_TZ_VERSION = Utilities.getTimeZone(uc, logger, sql, conName);
    final String C_LTZ_CONTENT_VER = engine.val("C_LTZ_CONTENT_VER");

    String result;

    // versions are numeric strings: a shorter one is the smaller number
    int versionCmp = DB_TZ_VERSION.length() != C_LTZ_CONTENT_VER.length()
        ? DB_TZ_VERSION.length() - C_LTZ_CONTENT_VER.length()
        : DB_TZ_VERSION.compareTo(C_LTZ_CONTENT_VER);
    // Example: "35" against "32" has equal length and compareTo is positive, so the result is
    // SUCCESS; "9" against "32" gives a negative difference, so the check reports the versions.
    if (versionCmp >= 0) {
      result = "SUCCESS";
    } else {
      result = engine.val("DB_VERSION_4_DOTS") + "#" +
          DB_TZ_VERSION + "#" +
          engine.val("C_ORACLE_VERSION_REPORT") + "#" +
          C_LTZ_CONTENT_VER;
    }

    return Action.newJavaResult(result);
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, final boolean run) throws Exception {
    if (!run) {
      return Action.newJavaFix();
    }

    // Order matters: session start, upgrade check, apply, session end. UpgTarget closes sqlplus
    // input on the last entry, and waitForScriptToEnd handles sqlsessend.sql specially.
    List<String> sqlFiles = Arrays.asList(
        engine.getPathToFixUpScript("sqlsessstart.sql"),
        engine.getPathToFixUpScript("utltz_upg_check.sql"),
        engine.getPathToFixUpScript("utltz_upg_apply.sql"),
        engine.getPathToFixUpScript("sqlsessend.sql")
    );

    final File file = new File(timeZoneLogsBase);

    // Passes if the directory already exists or mkdirs creates it; a plain file at that path, or a
    // failed mkdirs, throws.
    if (!((file.exists() && file.isDirectory()) || file.mkdirs())) {
      throw new IOException("It was not possible to create the TimeZone Upg logs directory " + timeZoneLogsBase);
    }

    logger.info(lang.entxt("TZ_LOGS_LOC", timeZoneLogsBase));

    if (uc.isCdb()) {
      CDBTimeZoneUpg(sqlFiles);
    } else {
      NonCDBTimeZoneUpg(sqlFiles);
    }

    return Action.newJavaFix();
  }

  private void CDBTimeZoneUpg(List<String> sqlFiles) throws Exception {
    logger.info(lang.entxt("START"));

    // The root is upgraded alone and waited for before any PDB is submitted, so a root failure
    // rethrows here and no PDB is started.
    UpgTarget rootTZUpg = new UpgTarget("CDB$ROOT", sqlFiles);


    List<UpgTarget> pdbTzUpgrades = new ArrayList<>();
    for (String pdb : uc.getPdbNamesList()) {
      pdbTzUpgrades.add(new UpgTarget(pdb, sqlFiles));
    }

    ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
    Future<String> cdbRootTzUpg = singleThreadExecutor.submit(rootTZUpg);

    try {
      final String targetDone = cdbRootTzUpg.get();
      logger.info(lang.entxt("TZ_FINISHED_FOR", targetDone), lang.txt("TZ_FINISHED_FOR", targetDone));
      logger.debug("cdb$root ready");
    } catch (ExecutionException e) {
      logger.error(lang.entxt("TZ_EXC_DURING_UPG", "CDB$ROOT"), e, lang.txt("TZ_EXC_DURING_UPG", "CDB$ROOT"));
      throw e;
    } finally {
      singleThreadExecutor.shutdown();
    }

    // Half the cores, at least one: 8 cores give 4 threads, and 2 or 3 cores give 1.
    int cpuCoresNThreads = (Constants.CPU_CORES / 2) < 2 ? 1 : (Constants.CPU_CORES / 2);

    ExecutorService pdbsExecutor = Executors.newFixedThreadPool(cpuCoresNThreads, Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
    CompletionService<String> completionService = new ExecutorCompletionService<>(pdbsExecutor);

    for (UpgTarget pdb : pdbTzUpgrades) {
      completionService.submit(pdb);
    }

    ExecutionException pdbException = null;

    try {
      // Takes exactly one result per submitted PDB, in completion order; a failing PDB is logged
      // and the loop continues so the rest finish.
      for (int i = 0; i < pdbTzUpgrades.size(); i++) {
        Future<String> tzUpgResult = completionService.take();
        try {
          final String targetDone = tzUpgResult.get();
          logger.info(lang.entxt("TZ_UPG_FINISHED", targetDone), lang.txt("TZ_UPG_FINISHED", targetDone));
        } catch (ExecutionException e) {
          pdbException = e;
          logger.error("There was an unexpected exception while upgrading the TimeZone version, the rest of the containers might not be affected by this error", e);
        }
      }
    } finally {
      pdbsExecutor.shutdown();
      // Only the last recorded ExecutionException is rethrown, after the pool is shut down;
      // earlier ones appear only in the log.
      if (pdbException != null) {
        throw pdbException;
      }
    }

    logger.info(lang.entxt("STOP"));
  }

  private void NonCDBTimeZoneUpg(final List<String> sqlFiles) throws Exception {

    logger.info(lang.entxt("START"));

    final UpgTarget nonCDBTZUpg = new UpgTarget(uc.getDbName(), sqlFiles);
    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName() + "-tz"));
    final Future<String> result = singleThreadExecutor.submit(nonCDBTZUpg);

    try {
      final String targetDone = result.get();
      logger.info(lang.entxt("TZ_FINISHED_FOR", targetDone), lang.txt("TZ_FINISHED_FOR", targetDone));
    } catch (ExecutionException e) {
      logger.error(lang.entxt("TZ_EXC_DURING_UPG", uc.getDbName()), e, lang.txt("TZ_EXC_DURING_UPG", uc.getDbName()));
      throw e;
    } finally {
      singleThreadExecutor.shutdown();
    }

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Runs one container's time zone upgrade. lastScript and outputEnded are written by the reader
   * thread and read by the calling thread, hence volatile.
   */
  private class UpgTarget implements Callable<String> {

    private volatile String lastScript = "N/A";
    private volatile boolean outputEnded = false;
    private final String SCRIPT_PROCESSING = "DONE_PROCESSING_SCRIPT";
    /**
     * Matches a whole output line ending in the marker and a bracketed name;
     * "DONE_PROCESSING_SCRIPT[utltz_upg_check.sql]" captures utltz_upg_check.sql as group 1.
     */
    private final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(".*" + SCRIPT_PROCESSING + "\\[(.*)]\\s*$");
    private final Pattern SQL_ERRORS = ErrConstants.SQL_ERRORS.getRegex();
    private final Pattern IGNORE_ERRORS = ErrConstants.IGNORE_ERRORS.getRegex();

    private final String target;
    private final String threadName;
    private final String logName;

    private final List<String> sqlplusCmd = Arrays.asList(
        uc.getTargetHome() + File.separator + "bin" + File.separator + "sqlplus",
        "/",
        "as",
        "sysdba"
    );
    private final List<String> sqlFiles;

    UpgTarget(final String target, List<String> sqlFiles) {
      this.target = target;
      // "$" becomes "_", so "CDB$ROOT" logs to CDB_ROOT.log.
      final String targetFile = target.replace("$", "_");
      this.sqlFiles = sqlFiles;
      this.logName = timeZoneLogsBase + File.separator + targetFile + ".log";

      if (uc.isCdb()) {
        this.threadName = "async_tz_upg_" + target + "_" + uc.getDbName();
      } else {
        this.threadName = "async_tz_upg_" + uc.getDbName();
      }
    }

    @Override
    public String call() throws Exception {
      logger.info(lang.entxt("TZ_PROCESSING", target));

      Process process = null;
      try {
        final ExecuteSql execSql = ExecuteSql.execFromTarget(logger, uc);
        final ExecuteProcess sql = new ExecuteProcess(execSql.getEnv(), logger);

        process = sql.startSqlPlusProcess(uc, target, sqlplusCmd);

        // createNewFile returns false when the log already exists, which only logs a warning; the
        // reader appends to the file either way.
        if (!(new File(logName).createNewFile())) {
          logger.warn(lang.entxt("TZ_ERR_C", logName));
        }

        // The reader must be running before any script is sent, so that marker lines and errors
        // are seen.
        stdoutReader(process, logName, logger, threadName);

        int i = 0;
        for (String sqlScript : sqlFiles) {
          // don't wait for input processing on the last script
          final boolean keepProcessOpen = i++ != (sqlFiles.size() - 1);

          logger.debug(lang.entxt("TZ_EXEC", sqlScript, target));
          logger.info(lang.entxt("EXECUTING_SCRIPT", sqlScript, target), lang.txt("EXECUTING_SCRIPT", sqlScript, target));

          execSql.executeSqlScript(process, target, sqlScript, uc, true, keepProcessOpen);

          // Blocks until the reader sees this script's marker, the error flag is set, or the
          // output ends.
          waitForScriptToEnd(process.getOutputStream(), sqlScript);

          logger.debug(lang.entxt("TZ_COMPLETE", sqlScript, target));
          logger.info(lang.entxt("COMPLETE_SCRIPT", sqlScript, target), lang.txt("COMPLETE_SCRIPT", sqlScript, target));
          logger.info(lang.entxt("TZ_ERR_SEARCH", sqlScript, target));

          // Checked after every script, so an error seen in any target's output stops the
          // remaining scripts here.
          if (explode.get()) {
            throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
          }
        }

        // On a normal finish the process is destroyed and reaped before its exit value is logged.
        process.destroy();
        process.waitFor();
        logger.info(lang.entxt("TZ_EXIT_VAL", process.exitValue(), target));

      } catch (Exception e) {
        if (process != null) {
          process.destroy();
        }
        logger.error(lang.entxt("TZ_UPG_EXEC_FAIL", target), e, lang.txt("TZ_UPG_EXEC_FAIL", target));
        // Prefixes the container name so the ExecutionException caught by the caller shows which
        // target failed.
        throw new Exception(target + " " + Utilities.formatTrace(e));
      }

      return target;
    }

    /**
     * Starts a thread that reads sqlplus stdout until the stream ends, an unignored error appears,
     * or reading fails; the finally block sets outputEnded in each of these cases.
     */
    private void stdoutReader(Process process, String actionLog, UpgLogger logger, String threadName) {
      final Language lang = Language.getInstance();

      final Pattern disconnected = Pattern.compile("^ORA-03114: not connected to ORACLE.*");
      final Pattern notAvailable = Pattern.compile("^ORA-01034: ORACLE not available.*");

      new Thread(() -> {
        final Path path = Paths.get(actionLog);
        StandardOpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.APPEND};

        try (final InputStream stdout = process.getInputStream();
             final BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
             final BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)) {
          String line;
          while ((line = br.readLine()) != null) {

            // Every line, markers and errors included, is written and flushed to the log before it
            // is examined.
            bw.append(line).append(System.lineSeparator()).flush();

            final Matcher disconnectionDetected = disconnected.matcher(line);
            final Matcher notAvailableDetected = notAvailable.matcher(line);
            final Matcher lineLooksLikeError = SQL_ERRORS.matcher(line);
            final Matcher currentScriptRunning = SCRIPT_PROCESSING_PATTERN.matcher(line);

            if (currentScriptRunning.matches()) {
              lastScript = currentScriptRunning.group(1);
              // Marker lines skip the disconnection and error checks below.
              continue;
            }

            if (disconnectionDetected.matches() || notAvailableDetected.matches()) {
              logger.error(lang.entxt("TZ_WAITING_ERR", actionLog));
              // Only the process is destroyed; the loop keeps reading until the stream ends.
              process.destroy();
            }

            // The error regex must match the whole line, while the ignore regex only needs to
            // occur somewhere in it.
            if (lineLooksLikeError.matches()) {
              final Matcher isIgnorableError = IGNORE_ERRORS.matcher(line);
              if (isIgnorableError.find()) {
                logger.warn(lang.entxt("TZ_WARN", line, logName), lang.txt("TZ_WARN", line, logName));
              } else {
                explode.set(true);
                // Reading stops here, so later output is no longer logged and outputEnded becomes
                // true.
                break;
              }
            }
          }
        } catch (IOException e) {
          logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
          process.destroy();
          explode.set(true);
        } finally {
          outputEnded = true;
        }
      }, threadName).start();
    }

    private void waitForScriptToEnd(OutputStream stdin, String scriptName) throws IOException, InterruptedException {
      if (stdin == null) {
        return;
      }

      // The session-end script gets no marker; a fixed 1500 ms pause replaces the polling.
      if (scriptName.endsWith("sqlsessend.sql")) {
        TimeUnit.MILLISECONDS.sleep(1500);
        return;
      }

      // sqlplus runs this prompt after the script's commands and echoes the marker; the reader
      // stores it in lastScript, which ends the loop below.
      stdin.write(("prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]\n").getBytes());
      stdin.flush();

      // Polls every 500 ms with no timeout. It stops when the marker or the error flag appears, or
      // when the output ends without the marker.
      while (!lastScript.equals(scriptName)) {
        if (outputEnded && !lastScript.equals(scriptName)) {
          throw new IOException("sqlplus output ended before " + scriptName + " completed");
        }
        TimeUnit.MILLISECONDS.sleep(500);

        // Returns normally; call then sees explode and throws SQLException.
        if (explode.get()) {
          break;
        }
      }
    }
  }
}
