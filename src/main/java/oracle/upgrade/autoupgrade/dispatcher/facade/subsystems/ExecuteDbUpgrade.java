/*
 * Runs the database upgrade stage for one job by delegating to AutoUpgrade, logging start, failure
 * and finish, and turning a non-zero return status into an AutoUpgException. killUpgrade calls
 * abort on the same AutoUpgrade object, which is how a running upgrade is stopped.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteDbUpgrade extends BackBone implements IExecFacade {
	private final Language lang = Language.getInstance();
	private final UpgradeConfig uc;
	private final AutoUpgrade auto;
	private final UpgLogger logger;

	public ExecuteDbUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgrade autoUpgrade) {
		setJobId(jobId);
		setName("UPGRADE");
		this.auto = autoUpgrade;
		this.uc = uc;
		this.logger = logger;
	}

	@Override
	public void executeStage() throws AutoUpgException {
		logger.info(lang.entxt("STARTING_DBUPGRADE"));
		// Stays 0 unless runDBUpgrade returns another value; for example, a return of 1 skips the
		// finish log and throws ERROR1419 below.
		int returnStatus = 0;
		try {
			logger.info(lang.entxt("EXECUTING_DBUPGRADE"));
			updateMessage("Running");
			returnStatus = this.auto.runDBUpgrade();
		} catch (AutoUpgException ex) {
			// Each branch logs the message together with the exception and rethrows it unchanged,
			// so callers see the original exception type.
			logger.info(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
			throw ex;
		} catch (RuntimeException ex) {
			logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
			throw ex;
		} catch (Exception ex) {
			logger.error(lang.entxt("DBUPGRADE_ERROR", ex.getMessage()), ex);
			throw ex;
		}
		if (returnStatus != 0) {
			logger.info(lang.entxt("DBUPGRADE_ERROR", "KILLSWITCH_UPGRADE_ACTIVED"));
			// any code diff than 0 will fail the Upgrade
			throw new AutoUpgException(Constants.ERROR1419);
		}
		logger.info(lang.entxt("FINISH_DBUPGRADE"));
	}

	public void killUpgrade() {
		auto.abortAutoUpgrade(null);
		logger.info(lang.entxt("DBUPGRADE_KILLED"));
	}
}
