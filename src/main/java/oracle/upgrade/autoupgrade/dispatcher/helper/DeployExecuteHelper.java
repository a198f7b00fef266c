/*
 * Drives one upgrade job through its ordered stages, running each stage's work through the
 * ExecutionWrapper and recording progress on the job. The constructor turns the job's stage queue
 * into an insertion-ordered map of each stage to NOT_STARTED. On a resumed job, cleanLinkedHashMap
 * then polls the stages already done off that same queue and marks them FINISHED. Each public
 * entry point walks its own fixed list of stages and runs a stage only while its map entry is
 * NOT_STARTED, through apply or apply2, which publish RUNNING, run the work, publish FINISHED and
 * mark the entry. executeStages also turns cluster_database off for RAC sources before its stages
 * and back on after them.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DeployExecuteHelper extends BackBone {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final Queue<String> queue;
  private final ExecutionWrapper wrapper;
  private final Database database;
  /**
   * Name of the last stage that apply or apply2 completed; getStage exposes it, and it stays empty
   * until a stage finishes.
   */
  private String  stag = "";
  private String  whichDeployMode = "";
  private final ExecuteSql        executeSql;
  private final ManageStatus      manageStatus;
  /**
   * Keys follow the queue's order. A stage that was never queued has no entry, so get returns
   * null, which never equals NOT_STARTED, and the entry points skip that stage.
   */
  private final Map<Stage, StageStatus> linkedHashMap = new LinkedHashMap<>();
  /**
   * These three values let executeDeployUpgrade copy the during-upgrade pfile (prefix plus
   * "catctl.ora") from the DBUPGRADE directory to the target home's time-zone pfile path.
   */
  private final String            duringUpgradePfileSourcePath;
  private final String            duringUpgradePfile;
  private final String            pfileForTZUpgTargetPath;
  /**
   * Captured once at construction; any value other than SETUP is treated as a resumed job, both by
   * cleanLinkedHashMap and by the Windows service handling in executeStages.
   */
  private final Stage             initialStage;
  Map<String, JobState> jobState;
  
  public DeployExecuteHelper(UpgradeConfig uc,int jobId, UpgLogger logger,
                Queue<String> queue, ExecutionWrapper wrapper) {
    setJobId(jobId);
    this.jobState = this.getJob().getJobState();
    this.uc = uc;
    this.logger = logger;
    this.queue = queue;
    this.wrapper = wrapper;
    this.manageStatus = ManageStatus.getInstance();
    this.initialStage = this.getJob().getStage();
    this.executeSql = ExecuteSql.execFromTarget(logger, this.uc);
    // Target-side Database handle, used by dbOpenForUpgrade and by the three Windows service
    // helpers.
    this.database =
        Database.useTarget(logger, uc, this.getJob().getStageName());
    // Populate the hashmap with all elements of the queue.
    Iterator<String> iterator = queue.iterator();
    if(iterator != null) {
      while (iterator.hasNext()) {
        String key = iterator.next();
        // Stage.valueOf throws IllegalArgumentException for an entry that is not a Stage constant
        // name. A duplicate entry keeps its first position in the LinkedHashMap.
        linkedHashMap.put(Stage.valueOf(key), StageStatus.NOT_STARTED);
      }
    }
    this.duringUpgradePfileSourcePath = uc.path(Directories.DBUPGRADE_DIR.name());
    this.duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
    this.pfileForTZUpgTargetPath = this.uc.getTargetHome()+Constants.pfileForTZUpgPath;
    logger.info(lang.entxt("ORIGINAL_Q", linkedHashMap.keySet()));
  }
  
  /**
   * The key is not deleted, only set to FINISHED, so later NOT_STARTED checks skip it. The
   * returned name is what apply and apply2 store in stag.
   */
  private String removeStage(Stage stage) {
    linkedHashMap.put(stage, StageStatus.FINISHED);
    String nextStage = stage.toString();
    return nextStage;
  }

  /**
   * Marks the stages already finished in a previous run and removes them
   * from the queue.
   */
  private void cleanLinkedHashMap() {


    // stagesToProcess starts with all the stages in the queue
    List<Stage> stagesToProcess =
      new ArrayList<>(linkedHashMap.keySet());

    /*
     * stagesToProcess is the list with that we need to update and we iterate
     * in the queue.
     */
    String queueElement;

    // On a resumed job, leading queue entries are polled and marked FINISHED up to the stage the
    // job had reached. That stage itself stays NOT_STARTED, so it runs again.
    if (this.initialStage != Stage.SETUP) {
      
      Stage stage = this.getJob().getStage();
      logger.info(lang.entxt("RESTORING_JOB",uc.getDbName(),stage.toString(),this.getJob().getStatusName(),this.getJob().getOperationName()));
      this.pulse();
      // When the job already finished successfully, the second condition holds for every entry, so
      // the loop drains the whole queue unless the current stage is SETUP or PREUPGRADE.
      boolean finishedJob = JobsMonitor.checkForSuccessfulJob(this.getJob());
      
      // Example: with queue [PREUPGRADE, PRECHECKS, GRP, PREFIXUPS, DRAIN, ...], current stage
      // DRAIN and an unfinished job, the loop polls the first four and stops at DRAIN.
      while (((queueElement = queue.peek()) != null) &&
             ((!queueElement.equals(stage.toString())) || finishedJob) &&
             (stage != Stage.SETUP) && (stage != Stage.PREUPGRADE)) {
        // poll changes the queue passed into the constructor, so the caller sees the shortened
        // queue.
        Stage thisStage = Stage.valueOf(queue.poll());
        linkedHashMap.put(thisStage, StageStatus.FINISHED);
        // stagesToProcess only feeds the JOB_Q log line below; the map is what decides which
        // stages run.
        stagesToProcess.remove(thisStage);
      }

    }
    else {      
      logger.info(lang.entxt("STARTING_JOB_FIRST_EXECUTION"));      
    }
    
    logger.info(lang.entxt("JOB_Q", stagesToProcess));
  }

  /**
   * method that checks job state and executes valid stages based on state.
   * @throws AutoUpgException
   */
  public void executeFixups(String whichDeployMode) throws AutoUpgException {
    this.whichDeployMode = whichDeployMode;
    // Must run before the checks below; otherwise stages a resumed job already finished would
    // still read NOT_STARTED and run again.
    cleanLinkedHashMap();
        ExecHelper2 execHelper2      = null;
        ExecHelper<Stage>  execHelper= null;
        
        // Only PREUPGRADE, PRECHECKS and PREFIXUPS are considered here. An exception from any
        // stage propagates and leaves the later ones unrun.
        if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
          execHelper2 = () -> {
            wrapper.executePreupgrade();
          };
          updateStage(Stage.PREUPGRADE);
          apply2(Stage.PREUPGRADE, execHelper2);
        }

        if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
          execHelper = ((s) -> wrapper.executeDbChecks(s));

          updateStage(Stage.PRECHECKS);
          apply(Stage.PRECHECKS, execHelper);
        }

        if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
          execHelper = ((st) -> wrapper.executeFixups(st));

          updateStage(Stage.PREFIXUPS);
          apply(Stage.PREFIXUPS, execHelper);
        }

    logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
  }

  /**
   * Major method in execution utility. This method is called from
   * regular flow of code.
   * @throws AutoUpgException
   */
  public void executeStages() throws AutoUpgException {
    
    
    // On a resumed Windows job, a stage value below DRAIN starts the source-side service, and
    // DBUPGRADE or later creates the service in upgrade mode. A stage from DRAIN up to just before
    // DBUPGRADE gets neither.
    if (initialStage != Stage.SETUP) {
      if (Constants.IS_WINDOWS) {
        if (this.getJob().getStage().getVal() < Stage.DRAIN.getVal()) {
          startWindowsService();
        } else if (this.getJob().getStage().getVal() >= Stage.DBUPGRADE.getVal()) {
          createWindowsService();
        }
      }
    }

    cleanLinkedHashMap();
    ExecHelper2 execHelper2 = null;
    ExecHelper<Stage> execHelper = null;
    // Runs before any stage, so a RAC source has cluster_database=FALSE written to its spfile
    // ahead of the stages. It also records RAC=Y or N, which setClustertoTrue reads at the end.
    racFinder();

    // Stages run in this fixed order whatever their order in the queue. The first exception aborts
    // the method, so the Windows service deletion, cluster restore and final status below are
    // skipped.
    if (linkedHashMap.get(Stage.PREUPGRADE) == StageStatus.NOT_STARTED) {
      execHelper2 = () -> {
        wrapper.executePreupgrade();
      };
      updateStage(Stage.PREUPGRADE);
      apply2(Stage.PREUPGRADE, execHelper2);
    }

    if (linkedHashMap.get(Stage.PRECHECKS) == StageStatus.NOT_STARTED) {
      updateStage(Stage.PRECHECKS);
      execHelper = ((s) -> wrapper.executeDbChecks(s));
      apply(Stage.PRECHECKS, execHelper);
    }

    if (linkedHashMap.get(Stage.GRP) == StageStatus.NOT_STARTED) {
      updateStage(Stage.GRP);
      execHelper2 = () -> {
        wrapper.executeGRP();
      };
      apply2(Stage.GRP, execHelper2);
    }

    if (linkedHashMap.get(Stage.PREFIXUPS) == StageStatus.NOT_STARTED) {
      updateStage(Stage.PREFIXUPS);
      execHelper = ((st) -> wrapper.executeFixups(st));
      apply(Stage.PREFIXUPS, execHelper);
    }

    if (linkedHashMap.get(Stage.DRAIN) == StageStatus.NOT_STARTED) {
      updateStage(Stage.DRAIN);
      execHelper2 = () -> {
        wrapper.executeDrain();
      };
      apply2(Stage.DRAIN, execHelper2);
    }

    if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
      updateStage(Stage.DBUPGRADE);
      execHelper2 = () -> {
          wrapper.executeDbUpgrade();
      };
      apply2(Stage.DBUPGRADE, execHelper2);
      // Right after DBUPGRADE returns, the database is reopened in upgrade mode with the
      // during-upgrade pfile. A non-zero result throws ERROR1401 before POSTCHECKS.
      updateMessage(lang.entxt("RESTARTING_DB"));
      dbOpenForUpgrade();
    }

    if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
      updateStage(Stage.POSTCHECKS);    
      execHelper =((st)-> wrapper.executeDbChecks(st));
      apply(Stage.POSTCHECKS,execHelper);
    }

    if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
      updateStage(Stage.POSTFIXUPS);
      execHelper = ((st)-> wrapper.executeFixups(st));
      apply(Stage.POSTFIXUPS, execHelper);
    }

    if (linkedHashMap.get(Stage.POSTUPGRADE) == StageStatus.NOT_STARTED) {
      updateStage(Stage.POSTUPGRADE);
      execHelper2 = ( () -> wrapper.executePostUpgrade());
      apply2(Stage.POSTUPGRADE,execHelper2);
    }

    if (linkedHashMap.get(Stage.NONCDBTOPDB) == StageStatus.NOT_STARTED) {
      updateStage(Stage.NONCDBTOPDB);
      execHelper2 = ( () -> wrapper.executeNonCDBToPDB());
      apply2(Stage.NONCDBTOPDB,execHelper2);
    }
    
    if (Constants.IS_WINDOWS) {
      deleteWindowsService();
    }

    setClustertoTrue();
    // Reports the whole job as FINISHED under whatever stage the job last recorded, normally the
    // last stage that ran.
    updateAllFields(this.getJob().getStage(),Operation.EXECUTING,
                Status.FINISHED, lang.txt("DISPATCHER_FINISHED", uc.getDbName()));
    updateMessage(lang.entxt("FINISH_JOB", this.getJob().getJobId()));
    logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
  }


  
  void deleteWindowsService() throws AutoUpgException {
    DispatcherHelperEngine.deleteService(
        new DispatcherHelper.DispatcherHelperBuilder().db(database).uc(uc).logger(logger).
              job(this.getJob().getJobId()).build());
  }
  
  void createWindowsService() throws AutoUpgException {
    DispatcherHelperEngine.createServiceUpgradeMode(
      new DispatcherHelper.DispatcherHelperBuilder().db(database).uc(uc).logger(logger).
            job(this.getJob().getJobId()).build());
  }
  
  void startWindowsService() throws AutoUpgException  {
    DispatcherHelperEngine.startServiceSource(
      new DispatcherHelper.DispatcherHelperBuilder().db(database).uc(uc).logger(logger).
            job(this.getJob().getJobId()).build());
  }
  

  /**
   * Execute analyze.
   *
   * @throws AutoUpgException the auto upg exception
   *
   */
  public void executeAnalyze() throws AutoUpgException {
    // Does not call cleanLinkedHashMap or consult the map; PRECHECKS always runs, and status is
    // not published through apply.
    logger.info(lang.entxt("JOB_Q", linkedHashMap.keySet()));

    updateStage(Stage.PRECHECKS);
    wrapper.executeDbChecks(Stage.PRECHECKS);  }

  /**
   * method that executes the deploy upgrade.
   *
   * @throws AutoUpgException the auto upg exception
   */
  public void executeDeployUpgrade(String whichDeployMode) throws AutoUpgException {
    this.whichDeployMode = whichDeployMode;   
    cleanLinkedHashMap();
    ExecHelper2 execHelper2 = null;
    ExecHelper<Stage> execHelper = null;
    Stage stage = Stage.POSTUPGRADE;

    // Unlike executeStages, the Windows service is created unconditionally here, even on a first
    // run.
    if (Constants.IS_WINDOWS) {
      createWindowsService();
    }
    if (linkedHashMap.get(Stage.DBUPGRADE) == StageStatus.NOT_STARTED) {
      execHelper2 = () ->
      {
        wrapper.executeDbUpgrade();
      };
      updateStage(Stage.DBUPGRADE);
      apply2(Stage.DBUPGRADE,execHelper2);
      updateMessage(lang.entxt("RESTARTING_DB"));
      dbOpenForUpgrade();
    }
    // The copy happens whether or not DBUPGRADE ran in this call. The returned flag is what allows
    // the removal after the post stages.
    boolean isPfileCopied = DispatcherOSHelper.copyPfile(this.duringUpgradePfileSourcePath, this.pfileForTZUpgTargetPath, this.duringUpgradePfile, uc, logger);
    if (linkedHashMap.get(Stage.POSTCHECKS) == StageStatus.NOT_STARTED) {
      execHelper = (st) ->
      {
        wrapper.executeDbChecks(st);
      };
      updateStage(Stage.POSTCHECKS);
      apply(Stage.POSTCHECKS,execHelper);
    }
    
    if (linkedHashMap.get(Stage.POSTFIXUPS) == StageStatus.NOT_STARTED) {
      execHelper = (st) ->
      {
        wrapper.executeFixups(st);
      };
      updateStage(Stage.POSTFIXUPS);
      apply(Stage.POSTFIXUPS,execHelper);
    }
    // The copy is removed only if it was made and both post stages returned; an exception from
    // them leaves the file in place.
    if(isPfileCopied){
      DispatcherOSHelper.removePfileAfterDbUpgrade(this.pfileForTZUpgTargetPath, this.uc, logger);
    }

    if (Constants.IS_WINDOWS) {
      deleteWindowsService();
    }
    logger.info(lang.entxt("DISPATCHER_FINISHED", uc.getDbName()));
    updateMessage(lang.entxt("FINISH_JOB", this.getJob().getJobId()));
    this.getJob();
  }


  void setStage(String stage) {
    stag = stage;
  }

  public String getStage() {
    return stag;
  }

  /**
   * See if any stage is in execution and kill it.
   *
   * @throws AutoUpgException the auto upg exception
   */
  public void killStage() throws AutoUpgException {
    // Whatever the failure, it is rethrown as ERROR1602 followed by "#" and the original
    // exception's text.
    try {
      wrapper.killTask(this.getJob().getStage());
    }
    catch (Exception e) {
      throw new AutoUpgException(Constants.ERROR1602 + "#" + e);
    }
  }

  /**
   * Publishes RUNNING, runs the stage work with the stage passed in, then publishes FINISHED and
   * marks the map. If the work throws, the status stays RUNNING and the entry NOT_STARTED, so a
   * later resume runs the stage again.
   */
  public void apply(Stage stage, ExecHelper<Stage> functorWithParameter) throws AutoUpgException {
    
    updateAllFields(stage, Operation.EXECUTING, Status.RUNNING,"");
    logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
    functorWithParameter.apply(stage);
    updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
    logger.info(lang.entxt("FINISH_JOB", stage.name()));
    this.setStage(this.removeStage(stage));
  }
  
  /**
   * Same sequence as apply, for stage work that takes no argument.
   */
  public void apply2(Stage stage, ExecHelper2 functorWithoutParameter) throws AutoUpgException {
    updateAllFields(stage, Operation.EXECUTING, Status.RUNNING,"");
    logger.info(lang.entxt("EXECUTING_JOB", stage.name()));
    functorWithoutParameter.apply2();
    updateAllFields(stage, Operation.EXECUTING, Status.FINISHED, " ");
    logger.info(lang.entxt("FINISH_JOB", stage.name()));
    this.setStage(this.removeStage(stage));
  }
  
  void dbOpenForUpgrade() throws AutoUpgException {
    final String dbName = this.uc.getDbName().toLowerCase();
    String oracleHome = this.uc.getTargetHome();
    final String oracleSid = this.uc.getSID();
    String containerName = null;
    final String tempDirName = this.uc.path(Directories.TEMP_DIR.name());
    String msgloc = "";
    String msgeng = "";
    int retStat = 0;
    // Full path to the during-upgrade pfile, built from the same directory and file name that the
    // constructor stores in the fields.
    String duringUpgradePfile = this.uc.path(Directories.DBUPGRADE_DIR.name())+Constants.FILE_SEP+
                        PFileScope.DURING_UPGRADE.getFileNamePrefix()+"catctl.ora";
    String dispUserLog = this.uc.path(Directories.JOB_DIRECTORY.name())+Constants.FILE_SEP+
                                          "autoupgrade_"+this.getJob().getLogExtension()+"_user.log";
    String statusDir = this.uc.path(Directories.STATUS_DIR.name());
    // A non-zero return means the open failed.
    retStat = database.dbOpenForUpgrade(duringUpgradePfile);
    if (retStat != 0) {
      msgeng = lang.entxt("DBOPEN_FAILED", dbName, "");
      msgloc = lang.txt("DBOPEN_FAILED", dbName, "");
      logger.error(msgeng, msgloc);
      // Records the failure in the JSON status, pointing at the job's user log. A failure to write
      // the status is only warned about, so ERROR1401 is still thrown.
      try {
        this.manageStatus.writeJsonStatus(dbName, this.getJob().getStageName(), 1, null, lang.txt("DEPLOYUPG_REASON",
                lang.txt("FAILED"), "["+dispUserLog+"]"),
                lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), 
                false, "");
      } catch (UpgException e) {
        msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
        msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        logger.warn(msgeng, e, msgloc);        
      }
      throw new AutoUpgException(Constants.ERROR1401);
    }
    msgeng = lang.entxt("DBOPEN_UPGRADE_OKAY", dbName);
    logger.info(msgeng);
  }
  void racFinder() throws AutoUpgException  {
    
  try {
     // Asks the source database, under the PREUPGRADE stage name, whether it is RAC.
     if ( (Database.useSource(logger, uc, Stage.PREUPGRADE.name()).isRAC()))  {
      logger.info(lang.txt("CHANGING_CLUSTER_DATABASE_PARAM","FALSE",uc.getDbName()));
      logger.info(lang.txt("START"));
      // scope=spfile changes only the stored parameter, so the running instance keeps
      // cluster_database as it is until its next restart.
      ExecuteSql.execFromSource(logger, uc).simpleQuery("alter system set cluster_database=FALSE scope=spfile;");
      this.addJobContext("RAC","Y");
      logger.info(lang.txt("STOP"));
    }else{
    	this.addJobContext("RAC","N");
     
    }
  } catch (SQLException se) {
    logger.info(lang.entxt("CHECK_IF_IT_IS_RAC_FAILED",this.getJob().getDbname(), se.getSQLState()+"\n"+se.getErrorCode()));
    // The SQL failure is fatal only when the job is not at DBUPGRADE and no RAC value has ever
    // been recorded; otherwise the earlier answer stands and execution continues.
    if (this.getJob().getStage() != Stage.DBUPGRADE && (this.getJobContext("RAC").contains("UnknownContextValue")))
    {  
      throw new AutoUpgException(Constants.ERROR3002+"#"+se.toString());
    }
  }
  }
  void setClustertoTrue() throws AutoUpgException {
	  // Matches the "Y" that racFinder stores, or "yes", ignoring case. Any other value leaves the
	  // parameter alone.
	  if (this.getJobContext("RAC").equalsIgnoreCase("yes") || this.getJobContext("RAC").equalsIgnoreCase("Y")) {
      try { 
        logger.info(lang.txt("CHANGING_CLUSTER_DATABASE_PARAM","TRUE",uc.getDbName()));
        logger.info(lang.txt("START"));
        // Runs against the target, unlike racFinder, which changed the source; a failure is logged
        // and rethrown as ERROR3002.
        ExecuteSql.execFromTarget(logger, uc).simpleQuery("alter system set cluster_database=TRUE scope=spfile;");
        logger.info(lang.txt("STOP"));
      }catch (SQLException se) {
        logger.error(Constants.ERROR3002+"#"+se.toString());
        throw new AutoUpgException(Constants.ERROR3002+"#"+se.toString());
      }
    }
  }
}
