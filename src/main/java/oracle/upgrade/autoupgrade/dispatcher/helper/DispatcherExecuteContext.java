/*
 * Runs one job in one of four modes. It reads the global deploy mode, builds the matching
 * strategy, stores it in the shared Context and runs it. Failures are logged and rethrown. killCtx
 * reads the same Context afterwards, so it only has something to stop once executeDispatcher has
 * stored a strategy.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.AnalyzeDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.Context;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Handler class used to execute the strategy pattern, applied to the dispatcher
 * execution.
 */
public class DispatcherExecuteContext extends BackBone {

  /**
   * Language singleton: entxt builds the log text from a message key and arguments, and txt builds
   * the exception text.
   */
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final AutoUpgChecks auto;
  private final AutoUpgrade autoUpgrade;
  private final UpgLogger logger;
  /**
   * This single Context is shared between executeDispatcher, which sets the strategy, and killCtx,
   * which inspects whichever strategy was set last.
   */
  private final Context ctx = new Context();

  /**
   * Constructor DispatcherExecuteContext
   *
   * @param upgCfg      - upgCfg
   * @param jobId       - jobId
   * @param logger      - logger
   * @param auto        - auto
   * @param autoUpgrade - autoUpgrade
   */
  public DispatcherExecuteContext(UpgradeConfig upgCfg,
                                  int jobId,
                                  UpgLogger logger,
                                  AutoUpgChecks auto,
                                  AutoUpgrade autoUpgrade) {
    // The job id is kept in BackBone, and every strategy below receives it back through
    // getJob().getJobId() rather than from this parameter.
    setJobId(jobId);
    this.logger = logger;
    this.upgCfg = upgCfg;
    this.auto = auto;
    this.autoUpgrade = autoUpgrade;
  }

  /**
   * Executes the strategy pattern associated to the dispatcher job.
   *
   * @throws AutoUpgException - thrown
   */
  public void executeDispatcher() throws AutoUpgException {
    // The mode is compared against ANALYZE, FIXUPS, UPGRADE and DEPLOY in that order, so exactly
    // one branch builds a strategy or the final else throws.
    if (AutoUpgMain.settings.getDepMode().equals(DeployMode.ANALYZE)) {
      logger.info(lang.entxt("EXECUTING_ANALYSIS", upgCfg.getDbName()));
      // Only the analysis strategy is built without the AutoUpgrade instance; the other three
      // receive both auto and autoUpgrade.
      ctx.setContext(new AnalyzeDBS(upgCfg, getJob().getJobId(), logger, auto));
      callExecuteContext("EXECUTING_ANALYSIS", ctx);
    } else if (AutoUpgMain.settings.getDepMode().equals(DeployMode.FIXUPS)) {
      ctx.setContext(new DeployFixUps(upgCfg,
                                      getJob().getJobId(),
                                      logger,
                                      auto,
                                      autoUpgrade));
      callExecuteContext("EXECUTING_FIXUPS_OF", ctx);
    } else if (AutoUpgMain.settings.getDepMode()
                                   .equals(DeployMode.UPGRADE)) {
      ctx.setContext(new DeployUpgrade(upgCfg,
                                       getJob().getJobId(),
                                       logger,
                                       auto,
                                       autoUpgrade));
      callExecuteContext("EXECUTING_UPGRADE_OF", ctx);

    } else if (AutoUpgMain.settings.getDepMode()
                                   .equals(DeployMode.DEPLOY)) {
      ctx.setContext(new DeployDBS(upgCfg,
                                   getJob().getJobId(),
                                   logger,
                                   auto,
                                   autoUpgrade));
      callExecuteContext("EXECUTING_DEPLOY", ctx);
    } else {
      // Any other deploy mode lands here: nothing is stored in ctx, so a later killCtx finds no
      // matching strategy.
      logger.error(lang.entxt("DISPATCHER_FAILED"));
      throw new AutoUpgException(lang.txt("ERROR"));
    }
  }

  /**
   * Call executeContext method which must be
   * implemented in the class
   * which extends the abstract class: Context.
   *
   * @param message the message
   * @param ctx     the ctx
   * @throws AutoUpgException the auto up grade exception
   */
  private void callExecuteContext(String message, Context ctx) throws AutoUpgException {
    // The caller's message key, for example EXECUTING_UPGRADE_OF, is filled with the database
    // name, so each mode logs its own start line.
    String dbName = upgCfg.getDbName();
    logger.info(lang.entxt(message, dbName));
    try {
      // The ctx parameter is the same object as the field, so this runs the strategy just set by
      // executeDispatcher.
      ctx.executeCommand();
    } catch (AutoUpgException e) {
      // The cause is logged here and the same exception is rethrown unchanged, so callers see the
      // strategy's original error.
      logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", e.getMessage()), e);
      throw e;
    }
  }

  /**
   * Kills context
   *
   * @throws AutoUpgException - throws exception
   */
  public void killCtx() throws AutoUpgException {
    // Each instanceof branch casts the stored strategy to its concrete type and calls its killJob;
    // if none matches, nothing happens.
    try {
      if (ctx.getContext() instanceof DeployDBS) {
        ((DeployDBS) ctx.getContext()).killJob();
      } else if (ctx.getContext() instanceof DeployUpgrade) {
        ((DeployUpgrade) ctx.getContext()).killJob();
      } else if (ctx.getContext() instanceof DeployFixUps) {
        ((DeployFixUps) ctx.getContext()).killJob();
      } else if (ctx.getContext() instanceof AnalyzeDBS) {
        ((AnalyzeDBS) ctx.getContext()).killJob();
      }
    } catch (Exception e) {
      // Any exception from killJob, checked or unchecked, becomes an AutoUpgException made of
      // Constants.ERROR1602, a '#' and the cause's message; the original exception object is not
      // attached.
      throw new AutoUpgException(Constants.ERROR1602 + "#" + e.getMessage());
    }
  }

}
