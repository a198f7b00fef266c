/*
 * Job strategy for a full deploy: the constructor picks the ordered stage list from the job and
 * the config, then builds an ExecutionWrapper and a DeployExecuteHelper around it. exec() runs
 * those stages through executeStages(), and killJob() forwards to the same helper's killStage().
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.JobState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {
	private final Language lang = Language.getInstance();
	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final Queue<String> queue = new LinkedList<String>();
	private final List<String> listOfDbs = new ArrayList<String>();
	private final AutoUpgChecks auto;
	private int jobId;
	
	private final ExecutionWrapper wrapper;
	private final DeployExecuteHelper dpe;

	private final Map<String, JobState> jobState;


	public DeployDBS(UpgradeConfig uc, int jobId, final UpgLogger logger, final AutoUpgChecks auto, final AutoUpgrade autoUpgrade) {
		setJobId(jobId);
		this.jobState = getJob().getJobState();

		this.uc = uc;
		this.jobId = jobId;
		this.logger = logger;
		this.auto = auto;

		// The literal "N/A" in the target CDB setting means no target CDB; any other value,
		// including null, counts as one.
		boolean isTargetCDB = !"N/A".equals(uc.getTargetCdb());

		// A same-version non-CDB to PDB conversion runs only the NONCDBTOPDB stage and skips the
		// whole upgrade flow.
		if (getJob().isSameVerCnvCDB()) {
			queue.add(Stage.NONCDBTOPDB.toString());
		} else {
			// The two lists differ only by GRP between PRECHECKS and PREFIXUPS, which only the
			// restoration flow includes, giving 9 stages against 8.
			List<String> backupFlow = new ArrayList<>(Arrays.asList(Stage.PREUPGRADE.toString(), Stage.PRECHECKS.toString(),
					Stage.GRP.toString(), Stage.PREFIXUPS.toString(), Stage.DRAIN.toString(),
					Stage.DBUPGRADE.toString(), Stage.POSTCHECKS.toString(), 
					Stage.POSTFIXUPS.toString(), Stage.POSTUPGRADE.toString()));
			List<String> noBackupFlow = new ArrayList<>(
					Arrays.asList(Stage.PREUPGRADE.toString(), Stage.PRECHECKS.toString(), Stage.PREFIXUPS.toString(),
							Stage.DRAIN.toString(), Stage.DBUPGRADE.toString(),
							Stage.POSTCHECKS.toString(), Stage.POSTFIXUPS.toString(), Stage.POSTUPGRADE.toString()));

			// RESTORATION CASE
			if (uc.isRestoration()) {
				// FULL FLOW
				queue.addAll(backupFlow);
			} else {
				// Without restoration the edition only changes which message is logged; SE and
				// other editions get the same stage list.
				if (uc.getDbEdition() == DbEdition.SE) {
					logger.info(lang.entxt("RJ_JOB_DB_IS_SE", uc.getDbName()),
							lang.txt("RJ_JOB_DB_IS_SE", uc.getDbName()));
				} else {
					logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getDbName()),
							lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getDbName()));
				}
				queue.addAll(noBackupFlow);

			}
			// Appended after the flow, so with a target CDB a non-restoration job runs 9 stages
			// ending in NONCDBTOPDB and a restoration job runs 10.
			if (isTargetCDB) {
				queue.add(Stage.NONCDBTOPDB.toString());
			}

		}
		this.wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
		this.dpe = new DeployExecuteHelper(uc, jobId, logger, queue, wrapper);
		
	}

	@Override
	public void exec() throws AutoUpgException {		
		dpe.executeStages();
	}
	
	public void killJob() throws AutoUpgException {
		dpe.killStage();
	}

}
