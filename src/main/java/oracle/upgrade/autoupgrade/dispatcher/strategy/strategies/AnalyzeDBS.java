/*
 * Job strategy for analyze mode: the stage queue holds only PRECHECKS, and exec() hands it, with
 * an ExecutionWrapper built without an AutoUpgrade instance, to
 * DeployExecuteHelper.executeAnalyze(). killJob() passes the stop request to the same helper
 * instance that exec() uses.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class AnalyzeDBS extends BackBone implements IExecuteTask {

	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final AutoUpgChecks auto;

	private final ExecutionWrapper wrapper;
	private final DeployExecuteHelper dpe;

	private final Queue<String> queue = new LinkedList<String>();

	public AnalyzeDBS(UpgradeConfig uc, int jobId, final UpgLogger logger, final AutoUpgChecks auto) {
		setJobId(jobId);
		this.uc = uc;
		this.logger = logger;
		this.auto = auto;
		this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto);
		// The queue is filled before the helper is constructed, because the helper receives this
		// queue as its stage list.
		this.queue.addAll(Arrays.asList(Stage.PRECHECKS.toString()));
		this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper);
	}

	@Override
	public void exec() throws AutoUpgException {
		dpe.executeAnalyze();
	}

	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}
	
}
