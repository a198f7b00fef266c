/*
 * Runs the post-upgrade stage for one job by building AutoUpgPostActions and calling
 * runPostActions. The POSTUPGRADE stage is marked running before the call and finished after it,
 * each time carrying the database name. AutoUpgException failures are logged with the exception
 * and rethrown, and success is logged after the try.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.postupgrade.AutoUpgPostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecutePostUpgrade extends BackBone implements IExecFacade
{
        private final Language lang = Language.getInstance();
        private final UpgradeConfig uc;
        private final UpgLogger logger;

        public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) 
        {
                setJobId(jobId);
                this.uc = uc;
                this.logger = logger;
        }

        @Override
        public void executeStage() throws AutoUpgException 
        {
                // The job id is taken from getJob() rather than a stored field, and a new
                // post-actions object is created on each call.
                AutoUpgPostActions postActions =
                                new AutoUpgPostActions(uc, logger, this.getJob().getJobId());
                try
                {
                        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING,
                                        uc.getDbName());
                        logger.info(lang.entxt("STARTING_POSTUPGRADE"));
                        postActions.runPostActions();
                        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED,
                                        uc.getDbName());
                } catch (AutoUpgException e) {
                        logger.error(lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
                        throw e;
                }
                logger.info(lang.entxt("FINISH_POSTUPGRADE_SUCCESSFULLY"));
        }
}
