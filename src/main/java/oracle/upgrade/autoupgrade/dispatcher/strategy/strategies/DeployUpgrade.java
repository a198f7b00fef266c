/*
 * Job strategy for the upgrade half of a deploy: the queue holds DBUPGRADE, POSTCHECKS and
 * POSTFIXUPS, leaving out the pre-upgrade, check, fixup and drain stages that DeployDBS includes,
 * and exec() runs them through DeployExecuteHelper.executeDeployUpgrade with the label UPGRADE.
 * killJob() delegates to killStage() on the same helper.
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

public class DeployUpgrade extends BackBone implements IExecuteTask {

	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final Queue<String> queue = new LinkedList<String>();

	private final AutoUpgChecks auto;
	private final AutoUpgrade autoUpgrade;
	private final int jobId;
	
	private final ExecutionWrapper wrapper;

	private final DeployExecuteHelper dpe;

	/*
	 * LOAD DB CONSTRUCTOR
	 */
	public DeployUpgrade(UpgradeConfig uc, int jobId, final UpgLogger logger, final AutoUpgChecks auto, final AutoUpgrade autoUpgrade){
        setJobId(jobId);
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;		
        // The LinkedList is read first in, first out, so the upgrade stage is taken before the
        // post checks and post fixups.
        this.queue.addAll(Arrays.asList(Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString()));
        this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);	
        this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper);
    }

	@Override
	public void exec() throws AutoUpgException {
		// The stages were handed to the helper at construction; this call supplies only the
		// UPGRADE label.
		dpe.executeDeployUpgrade("UPGRADE");
	}	
	
	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}
}
