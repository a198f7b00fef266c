/*
 * Runs the database check stage for one job: it marks the stage as preparing, names the job after
 * the database, asks AutoUpgChecks to run the checks for the current stage, then marks execution
 * finished. The stage is fixed at construction or swapped later through setStage, so one instance
 * can serve several check stages in turn, and killThread reaches the same AutoUpgChecks to stop a
 * run in progress.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDbChecks extends BackBone implements IExecFacade {
	private final Language lang = Language.getInstance();
	private UpgradeConfig uc;
	private AutoUpgChecks upgChecks;
	private UpgLogger logger;
	private Stage stage;

	public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger,
	                       Stage stage) {
		setJobId(jobId);
		this.upgChecks = autoUpgChecks;
		this.uc = uc;
		this.logger = logger;
		this.stage = stage;
	}

	public ExecuteDbChecks(UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger) {
		setJobId(jobId);
		this.upgChecks = autoUpgChecks;
		this.uc = uc;
		this.logger = logger;
		// With this constructor the stage stays null until setStage is called; executeStage hands
		// whatever stage is held to the status update and to the checks.
		this.stage = null;
	}

	@Override
	public void executeStage() throws AutoUpgException {
		updateAllFields(stage, Operation.PREPARING, Status.FINISHED, lang.txt("CHECKS"));
		setName(uc.getDbName() + " DB CHECKS");
		logger.info(lang.entxt("REQUEST_EXECUTE_DBS"));
		try {
			logger.info(lang.entxt("RUNNING_DB_CHECKS"));
			upgChecks.runDBChecks(stage);
		} catch (AutoUpgException ex) {
			logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY"));
			throw ex;
		} catch (Exception ex) {
			logger.error(lang.entxt("DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
			throw ex;
		}
		// Reached only when the checks return normally; on failure the status is left as set at
		// the start.
		updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.FINISHED, lang.entxt("ENDED_CHECKS"));
		logger.info(lang.entxt("DBCHECKS_EXECUTED_SUCCESSFULLY"));
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public void killThread() {
		this.upgChecks.killSwitch();
	}
}
