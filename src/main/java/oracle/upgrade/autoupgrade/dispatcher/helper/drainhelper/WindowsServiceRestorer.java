/*
 * Undoes the Windows service changes of an upgrade: it removes the temporary AutoUpgrade service
 * and brings the source database's own service back to running. Each step first asks
 * WindowsServiceReporter for the state, acts only when needed, then queries again and bases its
 * boolean on that second query rather than on whether the action threw. On non-Windows hosts both
 * steps return true without doing anything.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.WindowsServiceReporter.ServiceState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class WindowsServiceRestorer {

	private final Language lang = Language.getInstance();
	
	private final UpgradeConfig upgcfg;
	private final UpgLogger logger;
	private final int jobId;

	private final String sourceService;
	private final String targetService;
	
	public WindowsServiceRestorer(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
		this.upgcfg=upgcfg;
		this.logger=logger;
		this.jobId = jobId;
		
		// Both names are built from the same SID; with SID ORCL they become
		// OracleServiceAutoUpgradeORCL and OracleServiceORCL.
		this.targetService = "OracleServiceAutoUpgrade" + upgcfg.getSID();
		this.sourceService = "OracleService" + upgcfg.getSID();
		
	}
	
	/**
	 * Standalone service restoration.
	 */
	public boolean restoreServices() {

		// The && short-circuits, so the source service is not started while the temporary service
		// still exists.
		return deleteTargetService() && startSourceService();

	}
	
	/**
	 * Deletes temporary service used for the upgrade.
	 * 
	 * @return true if service no longer exists.
	 */
	public boolean deleteTargetService() {
		if(!Constants.IS_WINDOWS) {
			return true;
		}
		
		ServiceState srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, targetService);
		
		if(srvcState == ServiceState.NON_EXISTENT) {
			logger.info(lang.entxt("WSREST_NOOP", targetService));
			return true;
		}
		
		// A failure here is only logged; the re-query below decides the result, so a thrown error
		// can still yield true if the service is gone afterwards.
		try {
			logger.info(lang.entxt("WSREST_REMOVE", targetService));
			
			ExecuteDrain drain = new ExecuteDrain(upgcfg, logger, jobId);
			drain.reinstateWindowsServices();
			
			logger.info(lang.entxt("WSREST_FINISHING_WINDOWS_DELETE"));
		} catch (AutoUpgException e) {
			logger.info(lang.entxt("WSREST_COULD_NOT_DELETE_WINDOWS_SERVICE",
					e.getMessage()), e);
		}
		
		srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, targetService);
		
		if(srvcState == ServiceState.NON_EXISTENT) {
			logger.info(lang.entxt("WSREST_SUCCESS", targetService));
			return true;
		}
		
		logger.warn(lang.entxt("WSREST_FAIL", targetService, srvcState));
		
		return false;
	}
	
	public boolean startSourceService() {
		if(!Constants.IS_WINDOWS) {
			return true;
		}
		
		ServiceState srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, sourceService);
		
		if(srvcState == ServiceState.RUNNING) {
			logger.info(lang.entxt("WSREST_NOOP", sourceService));
			return true;
		}
		
		try {
			logger.info(lang.entxt("WSREST_START", sourceService));
			
			// The helper carries the source database, looked up under the GRPRESTORE stage,
			// together with the config, logger and job id.
			DispatcherHelperEngine.startServiceSource(
					new DispatcherHelper.DispatcherHelperBuilder()
							.db(Database.useSource(logger, upgcfg, Stage.GRPRESTORE.toString()))
							.uc(upgcfg).logger(logger).job(jobId).build());
			
			logger.info(lang.entxt("WSREST_FINISHING_WINDOWS_REINSTATE"));
		} catch (AutoUpgException e) {
			logger.info(lang.entxt("WSREST_COULD_NOT_REINSTATE_WINDOWS_SERVICE",
					e.getMessage()), e);
		}
		
		srvcState = WindowsServiceReporter.getServiceStatus(upgcfg, logger, sourceService);
		
		// UNKNOWN, which the reporter returns when the sc output has no RUNNING or STOPPED line,
		// also counts as success; only STOPPED or NON_EXISTENT give false.
		if(srvcState == ServiceState.RUNNING ||
			srvcState == ServiceState.UNKNOWN
			) {
			logger.info(lang.entxt("WSREST_SUCCESS", sourceService));
			return true;
		}
		
		logger.warn(lang.entxt("WSREST_FAIL", sourceService, srvcState));
		
		return false;
	}

}
