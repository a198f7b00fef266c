package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs the GRP stage: creates the guaranteed restore point of the source database through Grp.
 * The stage has no directory of its own and logs to the job logger.
 */
public class ExecuteGRP extends BackBone implements IExecFacade {
    private final UpgradeConfig uc;
    /**
     * Built with the instance, so killSwitch reaches the SQL of a running executeStage.
     */
    private final Grp grp;

    public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.grp = new Grp(uc, logger, jobId, true);
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // The restore point of a CDB is created in CDB$ROOT. A non-CDB is recorded under its
        // database name, where the exit summary looks it up.
        String conName = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
        updateAllFields(Stage.GRP, Operation.EXECUTING, Status.RUNNING, uc.getDbName());
        grp.createGRP(conName);
        updateAllFields(Stage.GRP, Operation.EXECUTING, Status.FINISHED, uc.getDbName());
    }

    /**
     * Stops the SQL that this stage is running.
     */
    public void killSwitch() {
        grp.killSwitch();
    }
}
