/*
 * Runs the drain stage against the source database through DispatcherHelperEngine. The constructor
 * opens a dedicated drain log under the drain directory, picks the source database for the job's
 * stage and builds the helper around them. executeStage then resets progress, runs the common
 * step, branches to the Windows or POSIX work, records completion and writes the JSON result.
 * reinstateWindowsServices reuses the same helper to undo the Windows work when a task is killed.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs the drain stage on the source database.
 */
public class ExecuteDrain extends BackBone implements IExecFacade {
	private final Language lang = Language.getInstance();
	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final UpgLogger drainLogger;
	private final DispatcherHelperEngine dispatcherHelperEngine;
	private final Database db;

	public ExecuteDrain(UpgradeConfig uc, UpgLogger logger, int jobId) {
		setJobId(jobId);
		this.uc = uc;
		this.logger = logger;
		// The whole name is lower-cased, so a database named ORCL logs to drain_orcl.log.
		String lName = "drain_" + uc.getDbName() + ".log";
		// The drain logger shares the main logger's local and incident loggers and copies its
		// debug flag.
		drainLogger = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name()))
				.newAppender(lName.toLowerCase()).shareLocalLoggers(logger)
				.shareIncidentLoggers(logger).debug(logger.isDebug()).create();
		drainLogger.info(lang.entxt("STARTING_DRAIN_LOGGER"));
		db = Database.useSource(logger, uc, getJob().getStageName());
		dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, db, jobId);
	}

	@Override
	public void executeStage() throws AutoUpgException {
		// Progress goes from 0 here to 1 after the OS-specific work. If any step throws, status
		// stays RUNNING, but the drain logger is still stopped in the finally block.
		try {
		dispatcherHelperEngine.updateProgress(0, "");
		updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.RUNNING,
				lang.txt("SHUTTING_DOWN_DB", db));
		// This step runs before the OS branch on every platform.
		dispatcherHelperEngine.nonDrainStuff();
		// changes by OS
		if (Constants.IS_WINDOWS) {
			// On Windows the start and finish messages go to the main logger, while the POSIX
			// branch writes them to the drain logger.
			logger.info(lang.entxt("STARTING_WINDOWS_DRAIN"));
			dispatcherHelperEngine.windowsWork();
			logger.info(lang.entxt("FINISHING_WINDOWS_DRAIN"));
		} else {
			drainLogger.info(lang.entxt("STARTING_POSIX_DRAIN"));
			dispatcherHelperEngine.posixWork();
			drainLogger.info(lang.entxt("FINISHING_POSIX_DRAIN"));
		}
		updateAllFields(Stage.DRAIN, Operation.EXECUTING, Status.FINISHED, "");
		dispatcherHelperEngine.updateProgress(1, "");
		// Write output
		dispatcherHelperEngine.writeJson(uc.getDbName().toUpperCase(), Stage.DRAIN.name(), 0, "",
				lang.txt("NONE"), lang.txt("NONE"), lang.txt("RETURN_SUCCESS"), false,
				lang.txt("NONE"), "ERROR_WRITING_FILE", "CONTINUE");
		} finally {
			// Stop the drain logger.
			drainLogger.stopStageLogger();
		}
	}

	public void reinstateWindowsServices() throws AutoUpgException {
		logger.info(lang.entxt("STARTING_WINDOWS_REINSTATE"));
		dispatcherHelperEngine.windowsWorkReinstate();
		logger.info(lang.entxt("FINISHING_WINDOWS_REINSTATE"));
	}
}
