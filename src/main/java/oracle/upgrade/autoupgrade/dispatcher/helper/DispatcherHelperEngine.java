package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.StopService;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.wallet.Wallet;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Helper class, which performs specific actions
 * associated to the housekeeping of the information.
 * Actions related to the DRAIN, or DEPLOY phases.
 */
public final class DispatcherHelperEngine extends BackBone {

  private final Language lang = Language.getInstance();
  private DispatcherHelper dispHelper;
  private final UpgradeConfig uc;
  private final Database db;
  private final AutoJobProgress progress;
  private final UpgLogger logger;
  private final ManageStatus manageStatus;
  private Optional<String> serviceName;

  /**
   * Constructor DispatcherHelperEngine
   *
   * @param uc    - uc
   * @param logger - logger
   * @param db     - database
   * @param jobId  - jobId
   */
  public DispatcherHelperEngine(UpgradeConfig uc, UpgLogger logger, Database db, int jobId) {
    setJobId(jobId);
    this.db = db;
    this.logger = logger;
    this.uc = uc;
    manageStatus = ManageStatus.getInstance();
      // The helper takes its job id from getJob(), so setJobId must run before this. The helper's
      // stage is always DRAIN.
      this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder()
                                            .db(db)
                                            .uc(uc)
                                            .logger(logger)
                                            .job(getJob().getJobId())
                                            .stage(Stage.DRAIN.name())
                                            .build();
    // Progress is looked up by database name, and the cast assumes that entry is an
    // AutoJobProgress. The stage is set to DRAIN as soon as the engine is created.
    progress = (AutoJobProgress) manageStatus.getManageProgress().getProgress().getJob(uc.getDbName());
    progress.setCurrentStage(Stage.DRAIN.name());
  }

  /**
   * Runs the given Windows service actions in the order
   * stop, delete, create, start, skipping absent ones.
   */
  private void executeWindowsWork(Optional<DeleteService> deleteService,
                                  Optional<StopService> stopService,
                                  Optional<CreateService> createService,
                                  Optional<StartService> startService) throws AutoUpgException {
    try {
      updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING,
                                         lang.txt("STOPPING_WINDOWS_SERVICE"));
      // The order is fixed as stop, delete, create, start, whatever the parameter order. Absent
      // actions are skipped, and the first action that fails stops the rest.
      if (stopService.isPresent()) {
        stopService.get().action();
      }
      if (deleteService.isPresent()) {
        deleteService.get().action();
      }
      if (createService.isPresent()) {
        createService.get().action();
      }
      if (startService.isPresent()) {
        startService.get().action();
      }
    } catch (AutoUpgException e) {
      // For AutoUpgException, the failure is logged and written to the status JSON but drain
      // progress is not updated.
      logger.error(lang.entxt("FAILED_DRAIN", e.getMessage()));
      // Status 1 with isExecutionError true. A failure to write the JSON is only logged, so the
      // original exception is still rethrown.
      writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, null,
                lang.entxt("FAILED_DRAIN", e.getMessage()), lang.txt("NONE"), lang.txt("NONE"), true,
                e.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
      throw e;
    } catch (Exception e) {
      // The try body declares only AutoUpgException, so this catch sees unchecked exceptions only.
      // These also set drain progress to status 0.
      logger.error(lang.entxt("FAILED_DRAIN", e.getMessage()));
      writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, null,
                lang.entxt("FAILED_DRAIN", e.getMessage()), lang.txt("NONE"), lang.txt("NONE"), true,
                e.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
      updateProgress(0, lang.entxt("FAILED_DRAIN", e.getMessage()));
      throw e;
    }
  }

  /**
  * Windows specific implementation to ensure
  * that we do not have two matching services
  * when deploying the databases.
  * Stops the source service and creates the target one.
  *
  * @throws AutoUpgException - AutoUpgException
  */
  public void windowsWork() throws AutoUpgException {
    logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS", uc.getDbName()));
      // The source service is stopped before the target one is created, so two matching services
      // are never active together. Nothing is deleted or started here.
      StopService stopService = new StopService(dispHelper, ExecutionEnv.SelectDB.SOURCE);
      CreateService createService = new CreateService(dispHelper, ExecutionEnv.SelectDB.TARGET);
      Optional<DeleteService> optionalDeleteService = Optional.empty();
      Optional<StopService> optionalStopService = Optional.of(stopService);
      Optional<CreateService> optionalCreateService = Optional.of(createService);
      Optional<StartService> optionalStartService = Optional.empty();
      executeWindowsWork(optionalDeleteService, optionalStopService,
                         optionalCreateService, optionalStartService);
      logger.info(lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getDbName()));
  }

  /**
   * Windows specific implementation to ensure
   * that we do not have two matching services
   * when deploying the databases.
   * In reinstate, only the target service is deleted.
   *
   * @throws AutoUpgException - AutoUpgException
   */
  public void windowsWorkReinstate() throws AutoUpgException {
    logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", uc.getDbName()));
    serviceName = Optional.empty();
      // In reinstate only the target service is deleted; nothing is stopped, created or started.
      DeleteService  deleteService = new DeleteService(dispHelper, ExecutionEnv.SelectDB.TARGET);
      Optional<DeleteService> optionalDeleteService = Optional.of(deleteService);
      Optional<StopService> optionalStopService = Optional.empty();
      Optional<CreateService> optionalCreateService = Optional.empty();
      Optional<StartService> optionalStartService = Optional.empty();
      executeWindowsWork( optionalDeleteService, optionalStopService,
                          optionalCreateService, optionalStartService);
      logger.info(lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getDbName()));
  }

  /**
   * Delete windows service,
   * by providing a SID.
   * @param dispatcherHelper the dispatcherHelper
   * @throws AutoUpgException the auto up grade exception
   */
  public static void deleteService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    // These static variants run a single action with no status, JSON or progress update on
    // failure; exceptions pass straight to the caller.
    new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  /**
   * Create windows service by
   * providing the SID.
   *
   * @param dispatcherHelper the dispatcherHelper
   * @throws AutoUpgException the auto up grade exception
   */
  public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper) throws
      AutoUpgException {
    new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  /**
   * Start windows service by
   * providing the SID.
   *
   * @param dispatcherHelper the dispatcherHelper
   * @throws AutoUpgException the auto up grade exception
   */
  public static void startService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  /**
   * Start windows service by
   * providing the SID for Source database
   *
   * @param dispatcherHelper the dispatcherHelper
   * @throws AutoUpgException the auto up grade exception
   */
  public static void startServiceSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    // This is the only static helper that acts on the source database rather than the target.
    new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
  }

  /**
   * Posix work. Shuts down the database.
   *
   * @throws AutoUpgException - AutoUpgException
   */
  public void posixWork() throws AutoUpgException {
    try {
      // On failure the engine logs, writes status 1 to the JSON, sets drain progress to 0 and
      // rethrows. The cause here is "", while the Windows path uses null.
      db.shutDownDatabase();
    } catch (AutoUpgException  aEx) {
      logger.error(lang.entxt("SHUTDOWN_DB_FAILED",
                              db, aEx.getMessage()));
      writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 1, "",
                lang.entxt("SHUTDOWN_DB_FAILED", db,
                           aEx.getMessage()),
                lang.txt("NONE"), lang.txt("NONE"), true,
                aEx.getMessage(), "ERROR_WRITING_FILE", "CONTINUE");
      updateProgress(0, lang.entxt("SHUTDOWN_DB_FAILED", db, aEx.getMessage()));
      throw aEx;
    }
  }

  /**
   * Saves status of databases
   * before the wallet is copied.
   *
   * @throws AutoUpgException - thrown
   */
  private void saveDBState() throws AutoUpgException {
    DBState dbState = new DBState(this.uc, logger);
    // The source state is fixed before it is serialized. nonDrainStuff runs this before the wallet
    // copy.
    dbState.fixStateOnSource();
    dbState.serialize();
  }

  /**
   * Writes the status to a Json object
   *
   * @param dbName         the dbname
   * @param stage          the stage
   * @param status         the status
   * @param cause          the cause
   * @param reason         the reason
   * @param action         the action
   * @param info           the info
   * @param isExecutionError the isExecutionError
   * @param errorMessage the errorMessage
   * @param msgeng         the message key used for the warning
   * @param msgloc         the message local
   */
  public void writeJson(String dbName, String stage, int status,
                        String cause, String reason, String action,
                        String info, boolean isExecutionError,
                        String errorMessage, String msgeng, String msgloc) {
    try {
      // A failed status write is turned into a warning so the calling step goes on. msgeng is the
      // message key, filled with the error text and msgloc.
      manageStatus.writeJsonStatus(dbName, stage, status,cause,reason,
                                   action, info, isExecutionError, errorMessage);
    } catch (UpgException ee) {
      String msgen = lang.entxt(msgeng, ee.getMessage(), msgloc);
      String msglo = lang.txt(msgeng, ee.getMessage(), msgloc);
      logger.warn(msgen, ee, msglo);
    }
  }

  /**
   * Update progress pojo.
   *
   * @param status  - status
   * @param message - message
   * @throws AutoUpgException - exception
   */
  public void updateProgress(int status, String message) throws AutoUpgException {
    // progress is set in the constructor, so it is null only if the lookup by database name
    // returned nothing; that case fails with ERROR1800.
    if (progress != null) {
      logger.info(message);
      progress.setCurrentStage(Stage.DRAIN.name());
      // The cast assumes the DRAIN stage entry is a StageDrainProgress.
      StageDrainProgress drainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
      drainProgress.update(status, message);
    } else {
      throw new AutoUpgException(Constants.ERROR1800);
    }
  }

  /**
   * Stuff to be executed when no DRAIN mode
   * is activated.
   *
   * @throws AutoUpgException - exception
   */
  public void nonDrainStuff() throws AutoUpgException {
    updateMessage(lang.txt("DBS_SAVING_MSG"));
    updateDetails(lang.txt("DBS_DRAIN_DETAILS"));
    // The state is saved before the wallet is copied. The message and details are cleared only if
    // both steps succeed; on failure the last message stays shown.
    saveDBState();
    updateMessage(lang.txt("WALLET_MSG"));
    updateDetails(lang.txt("WALLET_DETAILS"));
    new Wallet(uc,logger).copyWallet();
    updateMessage("");
    updateDetails("");
  }

  /**
   * Gets OracleAutoUpgradeServiceName
   *
   * @param dispHelper - DispatcherHelper
   * @return - the service name
   */
  public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
    // For example, SID "ORCL" gives "OracleServiceAutoUpgradeORCL".
    return "OracleServiceAutoUpgrade" + dispHelper.getUc().getSID();
  }
}
