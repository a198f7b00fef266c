/*
 * Runs the pre-upgrade stage of one job. executeStage builds a fresh AutoUpgPreActions from the
 * stored config, logger and job id, and records the stage as RUNNING through updateAllFields. It
 * then runs the pre-actions and records FINISHED. An AutoUpgException from runPreActions
 * propagates to the caller.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs the pre-upgrade stage through AutoUpgPreActions: the pre-upgrade directory and the user's
 * before action.
 */
public class ExecutePreupgrade extends BackBone implements IExecFacade {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        // Kept as a field because each executeStage call builds its AutoUpgPreActions from it.
        this.jobId = jobId;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // A new AutoUpgPreActions per run, because runPreActions stops its stage logger at the end.
        AutoUpgPreActions preActions = AutoUpgPreActions.newInstance(uc, logger, jobId);
        updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getDbName());
        preActions.runPreActions();
        // Reached only when runPreActions returns normally, so a failed stage is never marked
        // FINISHED here.
        updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.FINISHED, uc.getDbName());
    }
}
