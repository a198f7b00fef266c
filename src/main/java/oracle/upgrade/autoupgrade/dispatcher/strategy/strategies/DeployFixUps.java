/*
 * Job strategy that runs checks and fixups only: the queue holds PRECHECKS then PREFIXUPS, and
 * exec() passes them through DeployExecuteHelper.executeFixups with the label FIXUPS, using an
 * ExecutionWrapper that does receive the AutoUpgrade instance. killJob() delegates to killStage()
 * on the same helper.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployFixUps extends BackBone implements IExecuteTask {

	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final Queue<String> queue = new LinkedList<String>();

	private final AutoUpgChecks auto;
	private final int jobId;
	
	private final ExecutionWrapper wrapper;
	private final DeployExecuteHelper dpe;

	//load constructor
    public DeployFixUps(UpgradeConfig uc, int jobId, final UpgLogger logger, final AutoUpgChecks auto, final AutoUpgrade autoUpgrade){
        setJobId(jobId);
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
        this.auto = auto;		
		// The LinkedList is read first in, first out, so PRECHECKS leaves the queue before
		// PREFIXUPS.
		this.queue.addAll(Arrays.asList(Stage.PRECHECKS.toString(),Stage.PREFIXUPS.toString()));
		this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
		this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper);
    }

	@Override
	public void exec() throws AutoUpgException {
		// The stages were handed to the helper in its constructor; this call supplies only the
		// FIXUPS label.
		dpe.executeFixups("FIXUPS");
	}
	
	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}
	
}
