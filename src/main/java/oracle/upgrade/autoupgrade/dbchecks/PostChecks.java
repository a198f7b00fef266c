package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class to run the post-upgrade checks.
 *
 */
class PostChecks extends BackBone implements Checkable {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final ChecksToolBox checksToolBox;
  private final BlockingQueue<String> queue;

  /**
   * Set by stopNow, so an interrupt in executeChecks can be told apart from other interrupts.
   */
  private boolean interruptedExternally = false;

    /**
   * Instantiates the post-upgrade checks.
   *
   * @param uc         the database upgrade config
   * @param logger     the logger
   * @param queue      queue receiving the execution errors
   * @param jobId      job id
   */
  PostChecks(
    final UpgradeConfig uc,
    final UpgLogger logger,
    final BlockingQueue<String> queue,
    final int jobId
  ) {
    setJobId(jobId);
    this.uc = uc;
    this.logger = logger;

    // Each instance builds its own PFileActions for its post-check toolbox.
    final PFileActions pFileActions = new PFileActions(uc, logger);
    checksToolBox = ChecksToolBox.createPostInstance(jobId, uc, logger,pFileActions);

    this.queue = queue;
  }

  /**
   * Execute all the checks in all the pluggables.
   *
   * @throws AutoUpgException  when we can't discover the after upgrade checks
   *                           to run against the target
   * @throws AutoUpgException thrown if results produce errors
   */
  @Override
  public void executeChecks() throws AutoUpgException {

    try {

      // separate initialization block
      final DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();

      logger.info(lang.entxt("EXECUTING_COMMANDS", lang.entxt("DBCHK_POSTUPGRADE")));

      // Post-check logs go to the POSTCHECKS stage directory, which must be set before the workers
      // start.
      dbUpgradeInspector.setLogsBase(checksToolBox.getStageDirectory(Stage.POSTCHECKS));
      // progress bar
      checksToolBox.setModuleLoc(lang.txt("DBCHK_POSTUPGRADE"));
      checksToolBox.notifyProgress();

      // Start the worker that runs the checks
      checksToolBox.startActionWorker();

      // Gossip kicks in
      checksToolBox.startGossipWorker();

      logger.info(lang.entxt("FINISHED_CHECKS", uc.getDbName()));

      // When all the post-upgrade checks are done,
      // we generate the reports.
      checksToolBox.generateReports(
        ReportAssistant.newPostChecksAssistant(
          dbUpgradeInspector.getSteadyData(),
          checksToolBox.getCheckList(),
          uc,
          logger
        )
      );

      checksToolBox.scanResults(queue);

      if(checksToolBox.isExecutionWithErrors()){
        throw new AutoUpgException(Constants.ERROR1316);
      }

    } catch (InterruptedException e) {
      checksToolBox.setExecStatus(1);
      // An interrupt carrying ERROR1302 becomes ERROR1302, and a requested stop becomes ERROR1314.
      // Any other interrupt is swallowed, and the method returns normally with exec status 1.
      if (e.getMessage() != null && e.getMessage().contains(Constants.ERROR1302)) {
        checksToolBox.setMsgLoc(e.getMessage() + " " + lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
        logger.error(
          lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()),
          e,
          lang.txt("INTERRUPTED_CHECKS", uc.getDbName())
        );
        throw new AutoUpgException(Constants.ERROR1302);
      }
      if (interruptedExternally) {
        logger.warn(
          lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()),
          lang.txt("INTERRUPTED_CHECKS", uc.getDbName())
        );
        throw new AutoUpgException(Constants.ERROR1314);
      }
    } catch (AutoUpgException e) {
      checksToolBox.setExecStatus(1);
      checksToolBox.setMsgLoc(e.getMessage());
      // Only ERROR1303, ERROR1316 and ERROR1318 are rethrown. Other failures are recorded as the
      // status message and swallowed.
      if (e.getMessage() != null && (e.getMessage().contains(Constants.ERROR1303)
                                     || e.getMessage().contains(Constants.ERROR1316)
                                     || e.getMessage().contains(Constants.ERROR1318))) {
        throw e;
      }
    } catch (Exception e) {
      checksToolBox.setExecStatus(1);
      logger.error(
        lang.entxt("EXCEPTION_ERROR"), e, lang.entxt("EXCEPTION_ERROR")
      );
      // Any other failure is logged in full and surfaces as ERROR1308.
      throw new AutoUpgException(Constants.ERROR1308);
    } finally {
      // The status is written on every path, after any catch block has set exec status and
      // message.
      checksToolBox.setCheckStatus();
    }
  }

  @Override
  public ChecksToolBox getChecksToolBox() {
    return checksToolBox;
  }

  @Override
  public void stopNow() {
    // The flag is set before stopping, so the resulting interrupt is classified as external.
    interruptedExternally = true;
    checksToolBox.stopNow();
  }

}
