package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.WLatch;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>
 * The DBUpgradeInspector class orchestrates the checks and fixups sequence
 * for a given autoupgrade job.
 *
 */
public class DBUpgradeInspector {

  private final Language lang = Language.getInstance();

  /**
   * Autoupgrade parallel job configuration object
   */
  private final UpgradeConfig uc;

  /**
   * Logger instance
   */
  private final UpgLogger logger;

  /**
   * A map of mutexes, one for CDB$ROOT and one for each PDB
   */
  private final Map<String, Semaphore> mutexes = new HashMap<>();

  /**
   * Parameter file before upgrade begins.
   */
  private final File beforeUpgPFile;

  /**
   * Parameter file while upgrade is in progress.
   */
  private final File duringUpgPFile;

  /**
   * Parameter file after upgrade is complete.
   */
  private final File afterUpgPFile;

  /**
   * Temp dir available to the checks
   */
  private final String tempDir;

  /**
   * Temporary loggers, one per container
   */
  private final Map<String, UpgLogger> tmpLogs = new HashMap<>();

  /**
   * This maps container name to the check names of fixups that ended with a runtime error. It is
   * cleared at the start of each fixup report.
   */
  private final Map<String, List<String>> fixupsWithRuntimeErrors =
      new ConcurrentHashMap<>();

  /**
   * Checks set {PREUPGRADE, AUTOUPGRADE}
   */
  private final DBUIBuilder.ChecksSet checksSet;

  /**
   * Every CheckTrigger receives this queue and it is exposed to the reporter through
   * getChecksQueue.
   */
  private final Multimap<String, ResultGear> checksQueue =
      SyncMultimapLinkedList.create();

  /**
   * Every FixUpTrigger receives this queue and it is exposed through getFixupsQueue.
   */
  private final Multimap<String, FixupResult> fixupsQueue =
      SyncMultimapLinkedList.create();

  /**
   * Non-volatile data for this job
   */
  private final SteadyData steadyData;

  /**
   * To handle JobProgress.java object
   */
  private final JobProgress jobProgress;

  /**
   * A container of runtime failed checks<p>
   */
  private final List<ResultGear> checksWithRuntimeErrors = new ArrayList<>();
  /**
   * Accumulates total number of checks to be executed
   */
  private final WLatch latch = WLatch.newInstance();

  /**
   * Every FixUpTrigger receives this latch, and it is awaited for the parallel fixups only.
   */
  private final WLatch pFxLatch = WLatch.newInstance();

  /**
   * Every FixUpTrigger receives this latch, and it is awaited for the serial fixups only.
   */
  private final WLatch sFxLatch = WLatch.newInstance();

  private final String failedChecksLogName;

  /**
   * This is the number of tasks in the current run, reset to 0 once the run finishes normally.
   */
  private long totalJobs = 0;

  private String logsBase;

  private ExecutorService executor = null;

  private boolean stopNow = false;

  /**
   * {WAIT,GO}
   */
  private String reporterStatus = "";

  DBUpgradeInspector(DBUIBuilder builder) {
    this.checksSet = builder.getChecksSet();
    this.jobProgress = builder.getJobProgress();
    this.uc = builder.getUc();
    this.logger = builder.getLogger();
    this.beforeUpgPFile = builder.getBeforeUpgPFile();
    this.duringUpgPFile = builder.getDuringUpgPFile();
    this.afterUpgPFile = builder.getAfterUpgPFile();
    this.tempDir = builder.getTempDir();
    this.logsBase = builder.getLogsBase();
    this.steadyData = builder.getSteadyData();
    this.failedChecksLogName = builder.getFailedChecksLogName();
  }

  /**
   * set up mutexes for CDB$ROOT and user PDBs
   */
  private void prepareMutexes() {
    // This creates one single-permit semaphore per container (CDB$ROOT plus each PDB), or one
    // keyed by the database name in a non-CDB. Each call replaces the previous semaphores.
    if (uc.isCdb()) {
      mutexes.put("CDB$ROOT", new Semaphore(1));
      for (String conName : uc.getPdbNamesList()) {
        mutexes.put(conName, new Semaphore(1));
      }
    } else {
      mutexes.put(uc.getDbName(), new Semaphore(1));
    }
  }

  /**
   * Executes PREUPGRADE Checks
   *
   * @return A container of results
   * @throws Exception Handle with caution :-)
   */
  public final Map<String, List<CheckResult>> runPreUpgradeChecks() throws Exception {
    return runChecks(Stage.PRECHECKS);
  }

  /**
   * Executes POST Upgrade Checks
   *
   * @return A container of results
   * @throws Exception Handle with caution :-)
   */
  public final Map<String, List<CheckResult>> runPostUpgradeChecks() throws Exception {
    return runChecks(Stage.POSTCHECKS);
  }

  /**
   * Executes PREUPGRADE or POSTUPGRADE fixups
   *
   * @param fixUps A list of fixups
   * @param stage PREFIXUPS or POSTFIXUPS stage
   * @throws Exception Raised when a thread is interrupted
   */
  public void runUpgradeFixUps(Map<String, List<String>> fixUps, Stage stage) throws Exception {
    if (stopNow) {
      return;
    }
    try {
      fixupPreChecker(fixUps, stage);
      Utilities.cleanUpTempLoggers(tmpLogs);
      tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(),
          uc, logsBase, this.logger));
      prepareMutexes(); // CDB$ROOT + PDBs
      List<Future<FixupResult>> futures = new ArrayList<>();
      List<FixUpTrigger> parallelFixUps = prepareFixUps(fixUps, stage);
      List<FixUpTrigger> serialFixUps = new ArrayList<>();
      // create jobProgress for all fixups
      if (jobProgress != null) {
        Map<String, Integer> fixupNumbers = new HashMap<>();
        // At this point serialFixUps is still empty and parallelFixUps holds all fixups, so this
        // first call counts everything and the second adds nothing.
        getFixupNumber(fixupNumbers, parallelFixUps);
        getFixupNumber(fixupNumbers, serialFixUps);
        jobProgress.initFixups(fixupNumbers);
      }
      // The latch and totalJobs are sized while parallelFixUps still holds every fixup, before the
      // serial ones are moved out below. This way they count parallel and serial fixups together,
      // and per-container progress counts the full set for the same reason.
      latch.reset(parallelFixUps.size());
      totalJobs = latch.getCount();
      // This is called after the latch and totalJobs are set, so the reporter reads this run's
      // count.
      allowReporterToStart(); // activate reporter thread, make it authoritative
      Iterator<FixUpTrigger> it = parallelFixUps.iterator();
      while (it.hasNext()) {
        FixUpTrigger fixUpTrigger = it.next();
        // Some fixups require to be run serially, sorry :-(
        if (fixUpTrigger.isSerialFixUp()) {
          it.remove();
          serialFixUps.add(fixUpTrigger);
        }
      }

      // Serial fixups run one at a time in ascending weight on a single-thread executor, and only
      // after every parallel fixup has released pFxLatch.
      serialFixUps.sort(Comparator.comparingInt(FixUpTrigger::getWeight));
      String fixupLogPath;
      if (stage.equals(Stage.PREFIXUPS)) {
        fixupLogPath = logsBase + File.separator + "failed_prefixups.log";
      } else if (stage.equals(Stage.POSTFIXUPS)) {
        fixupLogPath = logsBase + File.separator + "failed_postfixups.log";
      } else {
        fixupLogPath = "";
      }
      // When nothing matched, the requested map is logged as "key=>list" pairs without the
      // trailing comma.
      if (parallelFixUps.size() == 0 && serialFixUps.size() == 0) {
        StringBuilder sb = new StringBuilder();
        for (String key : fixUps.keySet()) {
          sb.append(key).append("=>").append(fixUps.get(key)).append(",");
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(sb.length() - 1);
        }
        logger.info(lang.entxt("DBUI_RUNPREFIXUPS_0JOBS", sb.toString()));
        Utilities.cleanUpTempLoggers(tmpLogs);
        return; // nothing to do, early exit
      } else if (stopNow) {
        return;
      }

      // Fixups use one thread per core, capped at the number of parallel fixups and then by free
      // database processes.
      final int THREADS = 1;
      if (parallelFixUps.size() > 0) {
        pFxLatch.reset(parallelFixUps.size());
        int magicNumber = THREADS * Constants.CPU_CORES;
        if(magicNumber >= parallelFixUps.size()){
            magicNumber = parallelFixUps.size();
        }
        magicNumber = calParaThreadNUmber(magicNumber);
        executor = Executors.newFixedThreadPool(magicNumber,
              Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-puifx"));
        logger.info(lang.entxt("DBUI_FIXUPS_RESUME", parallelFixUps.size(), magicNumber));
        for(FixUpTrigger check : parallelFixUps){
          futures.add(executor.submit(check));
        }
        try {
          pFxLatch.await();
        } catch (InterruptedException e) {
          throw new InterruptedException("FixUps execution interrupted, pending fixUps "
                    + latch.getCount());
        } finally {
          executor.shutdown();
        }
      }
      // Runs after parallel runner is complete
      if (serialFixUps.size() > 0) {
        sFxLatch.reset(serialFixUps.size());
        executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-suifx"));
        try {
          for (FixUpTrigger fixUpTrigger : serialFixUps) {
            futures.add(executor.submit(fixUpTrigger));
          }
          sFxLatch.await();
        } catch (InterruptedException e) {
          throw new InterruptedException("FixUps execution interrupted, pending fixUps "
                  + latch.getCount());
        } finally {
          executor.shutdown();
        }
      }
      // Post fixup report
      fixupsWithRuntimeErrors.clear(); // Clear memory of fixup failures before jump in
      // Collect fixups which finished abruptly
      for (Future<FixupResult> fx : futures) {
        // The get blocks until each fixup finishes, and the executors are already shut down by
        // this point. Futures from both the parallel and the serial runs are collected here.
        FixupResult fixupResult = fx.get();
        if (fixupResult.isRuntimeError()) {
          String conName = fixupResult.getConName();
          if (!fixupsWithRuntimeErrors.containsKey(conName)) {
            fixupsWithRuntimeErrors.put(conName, new ArrayList<>());
          }
          fixupsWithRuntimeErrors.get(conName).add(fixupResult.getCheckName());
        }
      }
      reportFixupsWithRuntimeErrors(fixupsWithRuntimeErrors, fixupLogPath);
      totalJobs = 0;
    } finally {
      Utilities.cleanUpTempLoggers(tmpLogs);
    }
  }

  /**
   * Writes up failed fixups in a file
   *
   * @param xxFixups A list of failed fixups
   * @param fixupLogPath The failed logs
   */
  private void reportFixupsWithRuntimeErrors(Map<String, List<String>> xxFixups, String fixupLogPath) {
    if (xxFixups.size() == 0) {
      return;
    }
    logger.warn(lang.entxt("DBUI_ERROR_FIX_WARN", xxFixups.size(), fixupLogPath),
        lang.txt("DBUI_ERROR_FIX_WARN", xxFixups.size(), fixupLogPath));
    logger.info(lang.entxt("DBUI_FIX_SUMMARY", fixupLogPath), lang.txt("DBUI_FIX_SUMMARY", fixupLogPath));
    File failedFixups = new File(fixupLogPath);
    List<String> fileList = new ArrayList<>();
    if (failedFixups.exists()) {
      fileList.addAll(Utilities.readFileToAry(fixupLogPath)); // File to array
    }

    // The file is opened in append mode, and a container,check line is written only if the same
    // line is not already in the file. The pointer line after the loop is appended on every call.
    try (FileWriter fw = new FileWriter(failedFixups, true)) {
      for (String container : xxFixups.keySet()) {
        for (String checkname : xxFixups.get(container)) {
          String lineToWrite = container + "," + checkname;
          // If there isn't an identical string, lets write the string to the same file
          if (!fileList.contains(lineToWrite.trim())) {
            fw.write(lineToWrite + Constants.NEW_LINE);
          }
        }
      }

      // The pointer pattern is chosen by file name. Any path not ending in failed_prefixups.log
      // gets the postfixups pattern.
      if (fixupLogPath.endsWith("failed_prefixups.log")) {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "prefixups_***.log]") + Constants.NEW_LINE);
      } else {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "postfixups_***.log]") + Constants.NEW_LINE);
      }
    } catch (IOException e) {
      logger.warn(lang.entxt("DBUI_ERR_CREATING_SUMMARY"));
    }
  }

  private List<FixUpTrigger> prepareFixUps(Map<String, List<String>> fixUps, Stage stage) {
    List<FixUpTrigger> filteredChecks = new ArrayList<>();
    for (String conName : fixUps.keySet()) {
      UpgLogger xlogger;
      // In a non-CDB, every key shares the database-name logger whatever the container name is.
      if (uc.isCdb()) {
        xlogger = tmpLogs.get(conName);
      } else {
        xlogger = tmpLogs.get(uc.getDbName());
      }
      ChecksEngine e = new ChecksEngine(xlogger, uc, stage, beforeUpgPFile, duringUpgPFile,
          afterUpgPFile, steadyData, tempDir);
      CheckList checkList = new CheckList(e);

      // Each requested name is matched against every check in a fresh CheckList for the container.
      // A name listed twice therefore yields two triggers.
      for (String checkName : fixUps.get(conName)) {
        for (Check check : checkList.getChecks()) {
          if (check.getCheckName().equalsIgnoreCase(checkName)) {
            if (!check.isFixable()) {
              logger.info(lang.entxt("DBUI_INVALID_FIXUP_REQUESTED", checkName, conName));
            } else {
              // The home follows the check's own stage: PRECHECKS runs from the source home and
              // POSTCHECKS from the target home. A check with any other stage is dropped silently.
              if (check.getStage() == Stage.PRECHECKS) {
                filteredChecks.add(new FixUpTrigger(check, uc.getSourceHome(), conName,
                        logger, latch, sFxLatch, pFxLatch, jobProgress, mutexes, fixupsQueue));
              } else if (check.getStage() == Stage.POSTCHECKS) {
                filteredChecks.add(new FixUpTrigger(check, uc.getTargetHome(), conName,
                        logger, latch, sFxLatch, pFxLatch, jobProgress, mutexes, fixupsQueue));
              }
            }
          }
        }
      }
    }
    return filteredChecks;
  }

  /**
   * Runs given checks on each PDB
   *
   * @param stage Stage.PRECHECKS or Stage.POSTCHECKS
   * @return A container with all checks result
   * @throws Exception Raised when a thread is interrupted
   */
  private Map<String, List<CheckResult>> runChecks(Stage stage) throws Exception {
    if (stopNow) {
      return new HashMap<>();
    }
    try {
      // Temporary loggers are recreated per stage and closed in the finally block, even on
      // interrupt.
      Utilities.cleanUpTempLoggers(tmpLogs);
      tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), uc, logsBase, this.logger));
      List<ResultGear> resultsBucket = new ArrayList<>();
      List<Future<ResultGear>> results = new ArrayList<>();
      List<CheckTrigger> listOfChecks;
      if (uc.isCdb()) {
        listOfChecks = prepareChecksCDB(stage);
      } else {
        listOfChecks = prepareChecksNonCDB(stage);
      }
      latch.reset(listOfChecks.size());
      totalJobs = latch.getCount();
      allowReporterToStart(); // activate reporter thread, make it authoritative
      // create jobProgress for all checks
      if (jobProgress != null) {
        jobProgress.initChecks(getCheckNumber(listOfChecks));
      }

      // Checks use up to two threads per core, capped at 32 and at the number of checks, then
      // trimmed to the free database processes. For example, 24 cores give 48, which is capped to
      // 32, and with 10 checks that becomes 10.
      final int THREADS = 2;
      int magicNumber = THREADS * Constants.CPU_CORES;
      if(magicNumber > 32){
          magicNumber = 32;
      }
      if(magicNumber > listOfChecks.size() && listOfChecks.size() > 0){
          magicNumber = listOfChecks.size();
      }
       magicNumber = calParaThreadNUmber(magicNumber);
      executor = Executors.newFixedThreadPool(magicNumber,
          Utilities.threadPoolFactory(uc.getDbName().toLowerCase() + "-puic"));
      logger.info(lang.entxt("DBUI_EXECUTION_RESUME", uc.getDbName(),
              listOfChecks.size(), magicNumber), lang.txt("DBUI_EXECUTION_RESUME",
                      uc.getDbName(), listOfChecks.size(), magicNumber));

      for (CheckTrigger check : listOfChecks) {
        results.add(executor.submit(check));
      }
      try {
        latch.await();
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the exception is rethrown, so callers up the stack
        // still see the thread as interrupted.
        Thread.currentThread().interrupt();
        throw new InterruptedException(Constants.ERROR1302);
      } finally {
        // shutdownNow interrupts any checks still running. The latch has normally reached zero
        // here, so nothing is left in flight.
        executor.shutdownNow(); // whenever we stop there's no need to keep the executor
      }
      // A stop that arrived while waiting discards all results, including runtime errors.
      if (stopNow) {
        return new HashMap<>();
      }
      checksWithRuntimeErrors.clear();
      for (Future<ResultGear> result : results) {
        try {
          ResultGear rg = result.get();
          if (rg.isExecutionError()) {
            checksWithRuntimeErrors.add(rg);
            // Will be reported at the end, irrespective of query results
            continue;
          }
          // Only unsuccessful checks are returned. Checks with an execution error go to the
          // runtime-error log instead, and those that threw are logged and dropped.
          if (!rg.isSuccessful()) {
            resultsBucket.add(result.get()); // Interested only in checks which were not successful
          }
        } catch (ExecutionException ee) {
          logger.error(lang.entxt("DBUI_MSG2"), ee);
        } catch (InterruptedException ee) {
          throw new InterruptedException(Constants.ERROR1302);
        }
      }
      /* Error sink */
      reportChecksWithRuntimeErrors(checksWithRuntimeErrors, failedChecksLogName);
      totalJobs = 0;
      return sortAndClassify(resultsBucket);
    } finally {
      Utilities.cleanUpTempLoggers(tmpLogs);
    }
  }

  /**
   * Write up failed checks into a log file
   *
   * @param xxChecks A list of failed checks
   * @param failedChecksLog The failed checks log file
   */
  private void reportChecksWithRuntimeErrors(List<ResultGear> xxChecks, String failedChecksLog) {
    if(xxChecks.size() == 0){
        return;
    }
    File failedChecksFile = new File(failedChecksLog);
    List<String> fileList = new ArrayList<>();
    // The existing file is read only when present, so the first run starts from an empty list of
    // known lines and then creates the file in append mode.
    if (failedChecksFile.exists()) {
      fileList.addAll(Utilities.readFileToAry(failedChecksLog)); // Read file to array
    }
    try (FileWriter fw = new FileWriter(failedChecksFile, true)) {
      for (ResultGear rg : xxChecks) {
        CheckResult cr = rg.getResult();
        String conName = rg.getConName();
        String errorMessage = rg.getErrorMessage();
        String trace = lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(),
            cr.getSeverity(), errorMessage);
        logger.error(trace, trace);
        String lineToWrite = conName + "," + cr.getCheckName();

        // If there isn't an identical string, lets write the string to the same file
        if (!fileList.contains(lineToWrite.trim())) {
          fw.write(lineToWrite + Constants.NEW_LINE);
        }
      }
      if (failedChecksLog.endsWith("failed_prechecks.log")) {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "prechecks_***.log]") + Constants.NEW_LINE);
      } else {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "postchecks_***.log]") + Constants.NEW_LINE);
      }
    } catch (IOException e) {
      logger.error(lang.entxt("CREATE_FILE_ERROR", failedChecksLog), e, lang.txt("CREATE_FILE_ERROR", failedChecksLog));
    }
  }

  private List<CheckTrigger> prepareChecksNonCDB(Stage stage) {
    List<CheckTrigger> checks = new ArrayList<>();
    String home;
    if (stage == Stage.POSTCHECKS) {
      home = uc.getTargetHome();
    } else {
      home = uc.getSourceHome();
    }
    for (Check check : filterChecksNonCDB(stage)) {
      checks.add(new CheckTrigger(check, home, uc.getDbName(), jobProgress, latch, checksQueue));
    }
    return checks;
  }

  private List<CheckTrigger> prepareChecksCDB(Stage stage) {
    List<CheckTrigger> checks = filterChecksCDB(stage, "CDB$ROOT");
    for (String conName : uc.getPdbNamesList()) {
      checks.addAll(filterChecksCDB(stage, conName));
    }
    return checks;
  }

  /**
   * Counts number of checks on CDB and non-CDB database
   * @param checkTriggerList A list of CheckTrigger
   * @return A map of checks number
   */
  private Map<String, Integer> getCheckNumber(List<CheckTrigger> checkTriggerList) {
    Map<String, Integer> ret = new HashMap<>();
    for (CheckTrigger check : checkTriggerList) {
      String conName = check.getConName();
      count(ret, conName);
    }
    return ret;
  }

  /**
   * Counts number of fixups on CDB and non-CDB database
   * @param ret result
   * @param fixupTriggerList A list of FixupTrigger
   */
  private void getFixupNumber(Map<String, Integer> ret, List<FixUpTrigger> fixupTriggerList) {
    if(ret == null){
        return;
    }
    for (FixUpTrigger fixup : fixupTriggerList) {
        String conName = fixup.getConName();
        count(ret, conName);
    }
  }

  /**
   * The count for a container starts at 1 on its first occurrence.
   */
  private void count(Map<String, Integer> map, String conName){
    if(map.containsKey(conName)){
      int value = map.get(conName) + 1;
      map.put(conName, value);
    }else{
      map.put(conName, 1);
    }
  }

  /**
   * Filter a checks on non-CDB database
   *
   * @param stage The checks stage
   * @return A List of Check
   */
  private List<Check> filterChecksNonCDB(Stage stage) {
    List<Check> filteredChecks = new ArrayList<>();
    ChecksEngine engine = new ChecksEngine(
            tmpLogs.get(uc.getDbName()), uc, stage, beforeUpgPFile, duringUpgPFile,
            afterUpgPFile, steadyData, tempDir
    );

    CheckList checkList = new CheckList(engine);
    for (Check check : preFilterChecks(checkList.getChecks())) {
      if (stage.equals(Stage.POSTCHECKS) && !check.getStage().equals(stage)) {
        continue;
      }
      if (!isThisCheckWithinRangeForTarget(check)) {
        continue;
      }
      filteredChecks.add(check);
    }
    return filteredChecks;
  }

  private List<Check> preFilterChecks(Set<Check> checks) {
    List<Check> filteredChecks = new ArrayList<>();
    for (Check check : checks) {
      // Checks scoped ALL belong to both the AUTOUPGRADE and PREUPGRADE sets.
      boolean autoupg_all = check.getRunScope().equals(Check.RunScope.AUTOUPGRADE)
          || check.getRunScope().equals(Check.RunScope.ALL);
      boolean preupg_all = check.getRunScope().equals(Check.RunScope.PREUPGRADE)
          || check.getRunScope().equals(Check.RunScope.ALL);
      if (checksSet.equals(DBUIBuilder.ChecksSet.AUTOUPGRADE) && autoupg_all) {
        filteredChecks.add(check);
      } else if (checksSet.equals(DBUIBuilder.ChecksSet.PREUPGRADE) && preupg_all) {
        filteredChecks.add(check);
      }
    }
    return filteredChecks;
  }

  private boolean isThisCheckWithinRangeForTarget(Check check) {
    String minInclusive = check.minIncVersion;
    String maxExclusive = check.maxExcVersion;
    // Both source bounds are compared with the source version. Only the introduced and removed
    // bounds use the target version below.
    String sourceVersion = uc.getSourceVersion();   // No matter target database version, checks uses source version
    boolean minVersionInclusiveOk = minInclusive.equals("NONE");
    boolean maxVersionExclusiveOk = maxExclusive.equals("NONE");

    if (!minVersionInclusiveOk) {
      minVersionInclusiveOk = Utilities.cmpVersions(sourceVersion, minInclusive,
              Utilities.occurs(minInclusive,'.')) >= 0;
    }
    if (!maxVersionExclusiveOk) {
      maxVersionExclusiveOk = Utilities.cmpVersions(sourceVersion, maxExclusive,
              Utilities.occurs(maxExclusive,'.')) < 0;
    }
    String targetIntroduced = check.introducedInRelease;
    String targetRemoved = check.removedInRelease;
    String targetVersion = (String) steadyData.getConstants().get("C_ORACLE_HIGH_VERSIONFULL");

    boolean target_introduced_ok = targetIntroduced.equals("NONE");
    boolean target_removed_ok = targetRemoved.equals("NONE");
    if (!target_introduced_ok) {
      target_introduced_ok = Utilities.cmpVersions(targetVersion, targetIntroduced,
              Utilities.occurs(targetIntroduced, '.')) >= 0;
    }
    if (!target_removed_ok) {
      target_removed_ok = Utilities.cmpVersions(targetVersion, targetRemoved,
              Utilities.occurs(targetRemoved, '.')) < 0;
    }
    return minVersionInclusiveOk && maxVersionExclusiveOk &&
            target_introduced_ok && target_removed_ok;
  }

  /**
   * Filter a checks for CDB database
   *
   * @param stage The checks stage
   * @param conName A conName
   * @return A List of Check
   */
  private List<CheckTrigger> filterChecksCDB(Stage stage, String conName) {
    List<CheckTrigger> checksChunk = new ArrayList<>();
    List<Check> filteredChecks = new ArrayList<>();
    ChecksEngine engine = new ChecksEngine(
            tmpLogs.get(conName), uc, stage, beforeUpgPFile, duringUpgPFile,
            afterUpgPFile, steadyData, tempDir
    );
    CheckList checkList = new CheckList(engine);
    for (Check check : preFilterChecks(checkList.getChecks())) {
      // For POSTCHECKS only checks whose own stage is POSTCHECKS are kept. For PRECHECKS, checks
      // of every stage pass.
      if (stage.equals(Stage.POSTCHECKS) && !check.getStage().equals(stage)) {
        continue;
      }

      // In a CDB, checks that are not PDB-compatible run only in the root container.
      if (!check.isPDBCompatible() && (uc.isCdb()) && !uc.isContainerRoot(conName)) {
        // skip a test that cannot run in PDBs. CDB$ROOT is allowed to run
        // all "legacy" checks
        continue;
      }
      if (!isThisCheckWithinRangeForTarget(check)) {
        continue;
      }
      filteredChecks.add(check);
    }
    String home;
    if (stage.equals(Stage.POSTCHECKS)) {
      home = uc.getTargetHome();
    } else {
      home = uc.getSourceHome();
    }
    for (Check check : filteredChecks) {
      if (!uc.isContainerRoot(conName) && !check.isPDBCompatible()) {
        continue;
      }
      checksChunk.add(new CheckTrigger(check, home, conName, jobProgress, latch, checksQueue));
    }
    return checksChunk;
  }

  /**
   * Gives access to instance steadyData
   *
   * @return The private instance of SteadyData
   */
  public final SteadyData getSteadyData() {
    return steadyData;
  }
  /**
   * Returns the completion latch
   *
   * @return latch
   */
  public final WLatch getPendingTasks() {
    return latch;
  }

  /**
   * Removes the old time zones fixup from PDBs and, for PREFIXUPS, ensures the
   * recyclebin purge fixup is included.
   *
   * @param fixups A list of fixups
   * @param stage The fixups stage
   */
  private void fixupPreChecker(Map<String, List<String>> fixups, Stage stage) {
    // Keep the old time zones fixup from running on PDBs
    String target = Utilities.getClassName(old_time_zones_exist.class).toUpperCase();

    if (uc.isCdb()) {
      for (Map.Entry<String, List<String>> entry : fixups.entrySet()) {
        String conName = entry.getKey();
        List<String> fixList = entry.getValue();
        if (conName.equals("CDB$ROOT")) {
          // Legal place
          continue;
        }
        if (fixList.contains(target)) {
          fixList.remove(target);
          logger.info(lang.entxt("DBUI_REMOVE_FIXUP", target, conName));
        }
      }
    }
    if (stage == Stage.PREFIXUPS) {
      // Now ensure 'Purge DBA_RECYCLEBIN' is included to be run.
      target = Utilities.getClassName(purge_recyclebin.class).toUpperCase();
      for (String key : fixups.keySet()) {
        List<String> fixList = fixups.get(key);
        // Only containers that already requested at least one fixup get the recyclebin purge
        // added, so an empty list stays empty.
        if (fixList.size() > 0) {
          if (!fixList.contains(target)) {
            logger.info(lang.entxt("DBUI_ADD_FIXUP", target, key));
            fixList.add(target);
          }
        }
      }
    }
  }
    
  /**
   * Returns the total number of tasks scheduled to run in this job
   *
   * @return long
   */
  public final long getTotalJobs() {
    return totalJobs;
  }

  /**
   * Get the report directory of autoupgrade
   *
   * @return logBase
   */
  public final String getLogsBase() {
    return logsBase;
  }

  /**
   * Checks that failed with runtime errors.
   *
   * @return checksWithRuntimeErrors
   */
  public final List<ResultGear> getChecksWithRuntimeErrors() {
    return checksWithRuntimeErrors;
  }

  public final Map<String, List<String>> getFixupError() {
    return fixupsWithRuntimeErrors;
  }

  /**
   * Collects and classifies results from checks.
   *
   * @param unSortedResults unsorted results.
   * @return map of results
   */
  private Map<String, List<CheckResult>> sortAndClassify(List<ResultGear> unSortedResults) {
    // Only containers with at least one unsuccessful check appear as keys.
    Map<String, List<CheckResult>> classifiedResults = new HashMap<>();
    for (ResultGear crp : unSortedResults) {
      if (!classifiedResults.containsKey(crp.getConName())) {
        classifiedResults.put(crp.getConName(), new ArrayList<>());
      }
      classifiedResults.get(crp.getConName()).add(crp.getResult());
    }
    return classifiedResults;
  }

  /**
   * Collects the job's shared executor and the last executor of this instance
   *
   * @return a list of executors
   */
  private List<ExecutorService> getExecutors() {
    List<ExecutorService> executors = new ArrayList<>();
    // The shared executor is looked up by database name and is shut down together with whichever
    // executor this instance created last.
    if (SteadyData.getExecutor(uc.getDbName()) != null) {
      executors.add(SteadyData.getExecutor(uc.getDbName()));
    }
    if (executor != null) {
      executors.add(executor);
    }
    return executors;
  }

  /**
   * Obtains a thread safe implementation of queue for multithreaded applications.
   *
   * @return thread safe queue
   */
  public final Multimap<String, ResultGear> getChecksQueue() {
    return checksQueue;
  }

  /**
   * Obtains a thread safe implementation of queue for multithreaded applications.
   *
   * @return thread safe queue
   */
  public final Multimap<String, FixupResult> getFixupsQueue() {
    return fixupsQueue;
  }

   /**
   * Flag read by reporter thread to start reporting
   *
   */
  public final void reporterInit() {
    reporterStatus = "WAIT";
  }

  /**
   * Flag read by reporter thread to start reporting
   *
   * @return true if allowed to reporter
   */
  public final boolean canReporterStart() {
    // Any status other than "WAIT", including the initial empty string, lets the reporter start.
    // Only reporterInit holds it back until a run sets "GO".
    return !reporterStatus.equals("WAIT");
  }

  /**
   * Sets flag to true, allowing reporter to start reporting
   */
  private void allowReporterToStart() {
    reporterStatus = "GO"; // Flag reporter thread to start reporting.
  }

  /**
   * estimate Parallel Thread Number by the processes parameter
   *
   * @param threadNumber Recommended concurrency
   * @return Number of threads to use
   */
  private int calParaThreadNUmber(int threadNumber) {
    // Free process slots are the "processes" parameter minus the current process count, less a
    // reserve of 5 (or 3 when 10 or fewer are free). The result is used only if it is below the
    // requested count. With processes=300, 280 in use and 16 requested, 20 are free and 15 is
    // returned. With 8 free, 5 is returned, and with 3 free the floor of 1 applies. If the current
    // count cannot be read, the requested number is used unchanged.
    Map<String, Parameter> myParameters = uc.isCdb() ? steadyData.getMyParameters("CDB$ROOT") :
              steadyData.getMyParameters(uc.getDbName());
    int parameterProcesses = Integer.parseInt(myParameters.get("processes").getValue());
    int currentProcesses;
    try {
      currentProcesses = steadyData.getProcessNumber();
    } catch (Exception e) {
      logger.info(lang.entxt("DBUI_CAL_PARA_1"));
      logger.info(lang.entxt("DBUI_CAL_PARA_2", threadNumber));
      return threadNumber;
    }
    int processes = parameterProcesses - currentProcesses;
    int buffer = 5;
    if (processes > 10){
      if (processes - buffer < threadNumber) {
        logger.info(lang.entxt("DBUI_CAL_PARA_2", processes - buffer));
        return processes - buffer;
      }
    } else {
      buffer = 3;
      if (processes - buffer < threadNumber) {
        int count = processes - buffer > 1 ? processes - buffer : 1;
        logger.info(lang.entxt("DBUI_CAL_PARA_2", count));
        return count;
      }
    }
    logger.info(lang.entxt("DBUI_CAL_PARA_2", threadNumber));
    return threadNumber;
  }

  /**
   * Shuts down all pools of threads
   */
  public final void stopExecution() {
    // Nothing in this class resets stopNow, so once set, later check and fixup runs return
    // immediately with empty results.
    this.stopNow = true;
    logger.info(lang.entxt("DBUI_STOP", uc.getDbName(), getPendingTasks().getCount()));
    // Get all thread pools
    getExecutors().forEach(es -> {
      es.shutdownNow();
      logger.info(lang.entxt("DBUI_DETAIL1", es.isShutdown()));
      logger.info(lang.entxt("DBUI_DETAIL2", es.isTerminated()));
    });
  }

  /**
   * Sets the log base.
   * @param logsBase The logsBase to set
   */
  public final void setLogsBase(String logsBase) {
    if (!Files.exists(Paths.get(logsBase))) {
      try {
        // The field takes the new path before the directory is created, so it keeps the new value
        // even when creation throws. createDirectory needs the parent directory to exist already.
        this.logsBase = logsBase;
        Files.createDirectory(Paths.get(logsBase));
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage());
      }
    } else {
      this.logsBase = logsBase;
    }
  }
}
