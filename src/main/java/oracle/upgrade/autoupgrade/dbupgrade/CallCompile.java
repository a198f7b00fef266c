/*
 * Runs the post-upgrade recompilation of invalid objects for one database or container, unless the
 * config turns utlrp off. It first writes two SQL scripts into the temp directory. One is a
 * compile driver that runs utlprp.sql and utldtchk.sql only while invalid objects exist. The other
 * compares the current invalid objects with sys.registry$invobj_autoupgrade. It then builds a
 * catctl.pl command with the driver as its script and runs a CatctlThread on a single-thread
 * executor, blocking on its result. Failures are logged, written to the JSON status and put on the
 * shared queue as "code#message detail" strings, and the finally block always records progress.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class runs utlrp to compile invalid objects
 */
public final class CallCompile extends BackBone {

  private final Language lang = Language.getInstance();

  private static final long MAX_PDB_THREADS     = 2;
  
  private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
  private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
  /**
   * Both test files resolve against the JVM's working directory. When autoupgrade_test.dat exists
   * there, doCompilations adds "-u sys -f" with the absolute path of autoupgrade_catctl.dat.
   */
  private final File testCatctlFile = new File(AUTOCATCTLTESTDAT);
  private final File testFile = new File(AUTOUPGRADETESTDAT);

  private final ManageStatus manageStatus;
  private final String containerName;
  private final Database database;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final Utilities utilities;
  private final CheckForErrors checkForErrors;
  private final File resumeFile;
  private final String formattedDate;
  private final DbUpgUtils dbUpgUtils;
  /**
   * Passed through unchanged to CatctlThread.
   */
  private final boolean isFirstExecution;
  /**
   * Kept alongside setJobId so dbAbortUpgrade can be given the job id on the failure paths.
   */
  private final int jobId;
  /**
   * Shared with the caller; error strings are put here in the form ERRORxxxx#localizedMessage
   * detail.
   */
  private final BlockingQueue<String> queue;

  /**
   * CallCompile constructor.
   * 
   * @param containerName
   *        - the container name.
   * @param database
   *        - instance to Database.
   * @param upgCfg
   *        - instance to UpgradeConfig.
   * @param logger
   *        - instance to UpgLogger.
   * @param utilities
   *        - instance to Utilities.
   * @param checkForErrors
   *        - instance to CheckForErrors.
   * @param resumeFile
   *        - Resume file
   * @param formattedDate
   *        - Date format.
   * @param dbUpgUtils
   *        - instance to DbUpgUtils.
   * @param isFirstExecution
   *        - true of false.
   * @param jobId
   *        - the job id.
   * @param queue
   *        - instance to BlockingQueue.
   */
  public CallCompile(String containerName, Database database, UpgradeConfig upgCfg, UpgLogger logger,
                     Utilities utilities, CheckForErrors checkForErrors, File resumeFile, String formattedDate,
                     DbUpgUtils dbUpgUtils, boolean isFirstExecution, int jobId, BlockingQueue<String> queue) {
    // Sets the job before anything else, because getJob() later supplies the stage name for status
    // writes and aborts.
    this.setJobId(jobId);
    this.containerName = containerName;
    this.database = database;
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.utilities = utilities;
    this.checkForErrors = checkForErrors;
    // Process-wide status singleton; its ManageProgress records the final progress in
    // doCompilations' finally block.
    this.manageStatus = ManageStatus.getInstance();
    this.resumeFile = resumeFile;
    this.formattedDate = formattedDate;
    this.dbUpgUtils = dbUpgUtils;
    this.isFirstExecution = isFirstExecution;
    this.jobId = jobId;
    this.queue = queue;

  }

  /**
   * Executes catctl.pl in order to execute utlprp.sql script.
   *
   * @return 0 means success.
   */
  public Integer doCompilations() {
    //we skip this phase if utlrp is not to be run
    if (!this.upgCfg.isRunUtlrp()) {
      // Skipping returns 0, so the caller sees success; no scripts, status or progress are
      // written.
      this.logger.warn(lang.entxt("EXCLUDE_UTLRP", upgCfg.getDbName()), lang.txt("EXCLUDE_UTLRP", upgCfg.getDbName()));
      return 0;
    }
    String msgeng    = "";
    String msgloc    = "";
    String msgerr    = "";
    List<String> runCommand = new ArrayList<>();
    Integer retStat  = 0;
    Integer abortStat = 0;
    final String dbName = this.upgCfg.getDbName();
    final String targetHome = this.upgCfg.getTargetHome();
    this.upgCfg.getSID();
    // Display name used in messages. For example, dbName "db1" and container "PDB1" give
    // "db1-pdb1", and with no container it is just dbName.
    final String dbNamDsp = (containerName != null) ? (dbName + "-" + containerName.toLowerCase()) : dbName;
    final String statusDir = this.upgCfg.path(Directories.STATUS_DIR.name());
    final String tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
    final String upgDir = this.upgCfg.path(Directories.DBUPGRADE_DIR.name());
    final String targetAdmin = targetHome + Constants.FILE_SEP  + "rdbms" + Constants.FILE_SEP + "admin";
    // Uses the perl shipped in the target home, so catctl.pl runs with targetHome/perl/bin/perl.
    final String oracleperl  = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP +"perl";
    final String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
    // The trailing " 8" stays inside the path string, so when it is substituted into
    // @@&utlprp_file SQL*Plus passes 8 to utlprp.sql as its first argument.
    final String utlprp = targetAdmin + Constants.FILE_SEP + "utlprp.sql " + "8";
    // A PL/SQL assignment line placed inside the IF block of compileCode, so the script name is
    // set only when invalid objects exist.
    final String utlprp_cmd = "        " +
                                      ":utlprp_name := '" + utlprp + "';";
    final String utldtchk = targetAdmin + Constants.FILE_SEP + "utldtchk.sql";
    final String utldtchk_cmd = "        " +
                                      ":utldtchk_name := '" + utldtchk + "';";
    final String logFileName = dbName.toLowerCase() + "_autocompile";
    final String objLogName = dbName.toLowerCase() + "_objcompare";
    // With dbName "DB1" these become tmpDir/db1_autocompile.sql and tmpDir/db1_objcompare.sql.
    // logFileName is also handed to CatctlThread.
    final String compileSql = tmpDir + Constants.FILE_SEP + logFileName + ".sql";
    final String objCompareSql = tmpDir + Constants.FILE_SEP + objLogName + ".sql";
    final String objCompare_cmd = "        " +
                                  ":objcomp_name := '" + objCompareSql + "';";
    // Abort-file path handed to CatctlThread, placed in the dbupgrade directory.
    final String catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    // Splitting on the dot gives ["sys", "registry$invobj_autoupgrade"]. These are uppercased in
    // invObjCode to match dba_tables: owner 'SYS', table 'REGISTRY$INVOBJ_AUTOUPGRADE'.
    final String[] objUserTable = "sys.registry$invobj_autoupgrade".split("\\.");
    final ManageProgress manageProgress = this.manageStatus.getManageProgress();
    final File file = new File(compileSql);
    // Set when an exception branch has already built errorMessage, so the finally block does not
    // replace it with ERROR1416.
    boolean isException = false;
    String errorMessage = lang.txt("NONE");
    //Constructing the invalid objects compare SQL code
    String invObjCode =
      String.join(Constants.NEW_LINE,
        "DECLARE",
        "    cnt         NUMBER:=0;",
        "BEGIN",
        "    :objcomp_name  := dbms_registry.nothing_script;",
        "    select count(*) into cnt from dba_tables ",
        "       where owner= '" + objUserTable[0].toUpperCase() + "' and table_name = '" + objUserTable[1].toUpperCase() + "';",
        "    IF cnt > 0 THEN",
        objCompare_cmd,
        "    END IF;",
        "END;",
        "/",
        "",
        "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER 'UTLRP';",
        "SELECT :objcomp_name FROM sys.dual;",
        "@@&objcomp_file");

    //Constructing the compile SQL code
    String compileCode =
      String.join(Constants.NEW_LINE,
        "DECLARE",
        "    cnt         NUMBER:=0;",
        "BEGIN",
        "    :utlprp_name   := dbms_registry.nothing_script;",
        "    :utldtchk_name := dbms_registry.nothing_script;",
        "    select count(*) into cnt from dba_objects ",
        "       where status = 'INVALID';",
        "    IF cnt > 0 THEN",
        utlprp_cmd,
        utldtchk_cmd,
        "    END IF;",
        "END;",
        "/",
        "",
        "SET ERRORLOGGING ON TABLE sys.registry$error IDENTIFIER 'UTLRP';",
        "SELECT :utlprp_name   FROM sys.dual;",
        "SELECT :utldtchk_name FROM sys.dual;",
        "@@&utlprp_file",
        "@@&utldtchk_file");

    // invObjCode and compileCode first default each bind variable to dbms_registry.nothing_script.
    // The real script name is assigned only when the guarding count is above zero, so the later @@
    // calls always have a file to run.
    msgeng = lang.entxt("COMPILE_OPERATION", dbNamDsp);
    msgloc = lang.txt("COMPILE_OPERATION", dbNamDsp);

    this.logger.info(lang.entxt("START"));

    this.logger.info(lang.entxt("BEGIN") + msgeng, lang.txt("BEGIN") + msgloc);
    // Marks the start of the compile stage in the job details, using the localized text.
    this.updateDetails(lang.txt("START_JOB", msgloc));

    // Scripts are generated only when the compile script is absent. If compileSql already exists,
    // neither file is rewritten and the existing ones are reused.
    if (!file.exists()) {
      List<String> utlprpCommandFile = new ArrayList<>();
      utlprpCommandFile.add("set echo on time on timing on;");
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM CALL UTLPRP IF THERE ARE INVALID OBJECTS");
      utlprpCommandFile.add("REM");
      // These VARIABLE/COLUMN NEW_VALUE pairs must come before the embedded blocks. Each SELECT :x
      // FROM sys.dual then copies the bind variable into the substitution variable (utlprp_file,
      // utldtchk_file, objcomp_file) that the @@& lines run.
      utlprpCommandFile.add("VARIABLE utlprp_name VARCHAR2(2048)");
      utlprpCommandFile.add("COLUMN  :utlprp_name NEW_VALUE utlprp_file NOPRINT");
      utlprpCommandFile.add("VARIABLE utldtchk_name VARCHAR2(2048)");
      utlprpCommandFile.add("COLUMN  :utldtchk_name NEW_VALUE utldtchk_file NOPRINT");
      utlprpCommandFile.add("VARIABLE objcomp_name VARCHAR2(2048)");
      utlprpCommandFile.add("COLUMN  :objcomp_name NEW_VALUE objcomp_file NOPRINT");
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM CALL UTLPRP 1 of 2");
      utlprpCommandFile.add("REM");
      // First pass: if dba_objects has any INVALID rows, this runs utlprp.sql 8 and then
      // utldtchk.sql; otherwise it runs the no-op script twice.
      utlprpCommandFile.add(compileCode);
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM CALL UTLPRP 2 of 2");
      utlprpCommandFile.add("REM");
      // The identical second pass recompiles whatever stayed invalid after the first. It falls
      // back to the no-op script when nothing is invalid.
      utlprpCommandFile.add(compileCode);
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM END OF UTLPRP");
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM CALL INVALID OBJECTS COMPARE ");
      utlprpCommandFile.add("REM");
      // The comparison runs only when sys.registry$invobj_autoupgrade exists, checked through
      // dba_tables.
      utlprpCommandFile.add(invObjCode);
      utlprpCommandFile.add("REM");
      utlprpCommandFile.add("REM END OF INVALID OBJECTS COMPARE");
      utlprpCommandFile.add("REM");

      // The comparison script lists invalid objects absent from the saved registry table, at most
      // 250, ordered by type then name. rownum is applied inside the filtered query, so the 250
      // are picked before sorting.
      List<String> objCompCommandFile = new ArrayList<>();
      objCompCommandFile.add("set linesize 300 serveroutput on;");
      objCompCommandFile.add("");
      objCompCommandFile.add("declare");
      objCompCommandFile.add("  cnt number := 0;");
      objCompCommandFile.add("begin");
      objCompCommandFile.add("  for invobj_cur in(select *");
      objCompCommandFile.add("      from (select owner || '.' || object_name object_name, object_type");
      objCompCommandFile.add("      from sys.dba_objects");
      objCompCommandFile.add("      where status = 'INVALID' ");
      objCompCommandFile.add("  MINUS");
      objCompCommandFile.add("    select object_name, object_type");
      objCompCommandFile.add("    from sys.registry$invobj_autoupgrade) ");
      objCompCommandFile.add("    where rownum <= 250 ");
      objCompCommandFile.add("    order by 2, 1) loop");
      objCompCommandFile.add("    if (cnt=0) then");
      objCompCommandFile.add("      dbms_output.put_line('The Following Invalid Objects have been found. (MAX 250 Listed)');");
      objCompCommandFile.add("    end if;");
      objCompCommandFile.add("    dbms_output.put_line(trim(invobj_cur.object_name) || ' ' ||");
      objCompCommandFile.add("                   '(' || trim(invobj_cur.object_type) || ')');");
      objCompCommandFile.add("    cnt := 1;");
      objCompCommandFile.add("  end loop ;");
      objCompCommandFile.add("  if (cnt=0) then");
      objCompCommandFile.add("    dbms_output.put_line('No invalid objects have been found.');");
      // Dropping the table when nothing new is invalid means a later run's dba_tables check finds
      // no table and skips the comparison.
      objCompCommandFile.add("    execute immediate 'drop table sys.registry$invobj_autoupgrade';");
      objCompCommandFile.add("  else");
      // This marker line is printed to the script output only when at least one newly invalid
      // object was listed.
      objCompCommandFile.add("    dbms_output.put_line('AUTOUPGRADE_INVALID_OBJECT_FOUND');");
      objCompCommandFile.add("  end if;");
      objCompCommandFile.add("end;");
      objCompCommandFile.add("/");

      try {
        try {
          // Written in order; if the first write throws, the comparison script is not written.
          this.utilities.autoWriteAryToFile(utlprpCommandFile, compileSql);
          this.utilities.autoWriteAryToFile(objCompCommandFile, objCompareSql);
        } catch (UpgException e) {
          // A nonzero retStat makes the method return right after this block, before catctl is
          // started.
          retStat = 1;
          msgeng = lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
          msgloc = lang.txt("COMPILE_EXCEPTION", dbNamDsp);
          // For example, this gives "ERROR1406-code#<localized COMPILE_EXCEPTION> <detail>", where
          // the detail is the exception message, or the stack trace text when the message is null
          // or empty.
          errorMessage = Constants.ERROR1406 + "#" + msgloc;

          if (e.getMessage() != null && !e.getMessage().equals("")) {
            msgerr = e.getMessage();
          } else {
            msgerr = Arrays.toString(e.getStackTrace());
          }
          errorMessage = errorMessage + " " + msgerr;
          this.logger.error(msgeng, e, msgloc);
          try {
            // The error string goes on the shared queue; if put is interrupted, the interrupt text
            // is appended to both msgerr and errorMessage.
            this.queue.put(errorMessage);
          } catch (InterruptedException ee) {
            msgerr = msgerr + " | " + ee.getMessage();
            errorMessage = errorMessage + " | " + ee.getMessage();
          }
          msgeng = lang.entxt("COMPILE_EXCEPTION", errorMessage);
          msgloc = lang.txt("COMPILE_EXCEPTION", errorMessage);
          this.logger.error(msgeng, e, msgloc);
          try {
            // Records stage failure status 1 with MANUAL; a failure to write the status is only
            // logged as a warning.
            this.manageStatus.writeJsonStatus(dbName, this.getJob().getStageName(), 1, msgloc, lang.txt("NONE"),
                                              lang.txt("MANUAL"),
                                              lang.txt("NONE"), true, msgerr);
          } catch (UpgException ee) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
            this.logger.warn(msgeng, ee, msgloc);
          }
        }
      } catch (Throwable e) {
        // Should not get here!! --> an error has been raised sooner and in calling methods
        throw e; //we need to keep it
      }
    }
    // Script-writing failures return here, so the finally block below (COMPILE_FAILED, ERROR1416,
    // progress update) never runs for them.
    if (retStat != 0){
      return retStat; //Something has been raised let's leave
    }
    //Prepping Parms for call to catctl.pl
    runCommand.add(oracleperl);
    // The resulting argument order is perl catctl.pl -A -l upgDir -i <log name> -S -d tmpDir [-c
    // container] [-u sys -f testfile] compileSql.
    runCommand.add(catctlPL);
    runCommand.add("-A");
    runCommand.add("-l");
    runCommand.add(upgDir);
    runCommand.add("-i");
    // The catctl log name comes from dbUpgUtils, based on the container, database name and
    // formattedDate.
    runCommand.add(this.dbUpgUtils.getCatctlLogFile(containerName, dbName, true, formattedDate));
    runCommand.add("-S");
    runCommand.add("-d");
    runCommand.add(tmpDir);
    // The quotes become part of the argument string itself: double quotes on Windows, single
    // quotes elsewhere. For example, PDB1 is passed as 'PDB1' on Unix.
    if (containerName != null) {
      runCommand.add("-c");
      if (Constants.IS_WINDOWS) {
        runCommand.add("\"" + containerName + "\"");
      } else {
        runCommand.add("'" + containerName + "'");
      }
    }

    //When the test file exists, run catctl as sys with the test catctl file
    if (this.testFile.exists()){
      runCommand.add("-u");
      runCommand.add("sys");
      runCommand.add("-f");
      runCommand.add(testCatctlFile.getAbsolutePath());
    }

    // The compile driver script must be the final argument, after all options.
    runCommand.add(compileSql);

    // A dedicated single-thread executor runs just this one CatctlThread task.
    ExecutorService service = Executors.newSingleThreadExecutor();
    Future<Integer> task = service.submit(new CatctlThread(upgCfg, runCommand, logFileName,
                                                           formattedDate, logger, containerName,
                                                           isFirstExecution, checkForErrors, catctlAbortFile,
                                                           queue, dbUpgUtils));
    try {
      // Blocks until CatctlThread returns. A nonzero result reaches the finally block with
      // isException false, so ERROR1416 is reported.
      retStat = task.get();
    } catch (ExecutionException e) {
      // Reached when CatctlThread threw. The method marks the stage failed in the JSON status,
      // aborts the database upgrade and returns 1. The finally block still runs first and queues
      // this ERROR1406 message.
      retStat = 1;
      msgeng = lang.entxt("COMPILE_EXCEPTION", dbNamDsp);
      msgloc = lang.txt("COMPILE_EXCEPTION", dbNamDsp);
      errorMessage = Constants.ERROR1406 + "#" + msgloc;

      this.logger.error(msgeng, e, msgloc);
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage = errorMessage + " " + msgerr;
      isException = true;
      try {
        this.manageStatus.writeJsonStatus(dbName, this.getJob().getStageName(), 1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"),
                                          lang.txt("NONE"), isException, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
        this.logger.warn(msgeng, ee, msgloc);
      }
      // Aborts the database upgrade for this job, stage and container before returning the
      // failure.
      abortStat = this.database.dbAbortUpgrade(this.jobId, this.getJob().getStageName(), containerName, dbName);
      return retStat;
    } catch (InterruptedException e) {
      // Same handling as an execution failure, but reported with ERROR1414 because the wait itself
      // was interrupted.
      retStat = 1;
      msgeng = lang.entxt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);
      msgloc = lang.txt("COMPILE_INTERRUPT_EXCEPTION", dbNamDsp);
      errorMessage = Constants.ERROR1414 + "#" + msgloc;

      this.logger.error(msgeng, e, msgloc);
      if (e.getMessage() != null && !e.getMessage().equals("")) {
        msgerr = e.getMessage();
      } else {
        msgerr = Arrays.toString(e.getStackTrace());
      }
      errorMessage = errorMessage + " " + msgerr;
      isException = true;
      try {
        this.manageStatus.writeJsonStatus(dbName, this.getJob().getStageName(), 1, msgloc, lang.txt("NONE"), lang.txt("MANUAL"),
                                          lang.txt("NONE"), isException, msgerr);
      } catch (UpgException ee) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
        this.logger.warn(msgeng, ee, msgloc);
      }
      abortStat = this.database.dbAbortUpgrade(this.jobId, this.getJob().getStageName(), containerName, dbName);
      // Restores the interrupt flag cleared by the InterruptedException; the finally block clears
      // and restores it again around queue.put.
      Thread.currentThread().interrupt(); //Restoring the interrupt
      return retStat;
    } finally {
      // shutdownNow interrupts the worker if it is still running, for example after this thread
      // was interrupted while waiting.
      service.shutdownNow();

      msgeng = lang.entxt("COMPILE_OPERATION", dbNamDsp);
      msgloc = lang.txt("COMPILE_OPERATION", dbNamDsp);
      this.logger.info(lang.entxt("END") + msgeng, lang.txt("END") + msgloc);

      if (retStat != 0){
        msgeng = lang.entxt("COMPILE_FAILED", dbNamDsp);
        msgloc = lang.txt("COMPILE_FAILED", dbNamDsp);
        this.updateDetails(msgloc);
        this.logger.error(msgeng, msgloc);
        // The exception branches already built errorMessage; only a plain nonzero return from
        // CatctlThread gets the ERROR1416 form.
        if (!isException) {
          errorMessage = Constants.ERROR1416 + "#" + msgloc;
        }
        // Thread.interrupted clears the flag so queue.put is not aborted at once by a pending
        // interrupt. The flag is set again afterwards.
        boolean wasInterrupted = Thread.interrupted();
        try {
          this.queue.put(errorMessage);
        } catch (InterruptedException ee) {
          errorMessage = errorMessage + " | " + ee.getMessage();
        }
        if (wasInterrupted) {
          Thread.currentThread().interrupt();
        }
        msgeng = lang.entxt("COMPILE_EXCEPTION", errorMessage);
        msgloc = lang.txt("COMPILE_EXCEPTION", errorMessage);
        this.logger.error(msgeng, msgloc);
      } else {
        msgeng = lang.entxt("COMPILE_SUCCESS", dbNamDsp);
        msgloc = lang.txt("COMPILE_SUCCESS", dbNamDsp);
        this.updateDetails(msgloc);
        this.logger.info(msgeng, msgloc);
      }

      try {
        // Progress is recorded as DONE at 100 for failures and successes alike, with the last
        // localized message.
        manageProgress.updateUpgradeStatus(statusDir, dbName, containerName, lang.txt("COMPILE_RUNNING"), lang.txt("DONE"), 100, "0%", msgloc);
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        this.logger.warn(msgeng, e, msgloc);
      }

      this.logger.info(lang.entxt("STOP"));
    }
    // Reached only when CatctlThread returned normally, whether 0 or not; the exception branches
    // return from their catch blocks.
    return retStat;
  }

}
