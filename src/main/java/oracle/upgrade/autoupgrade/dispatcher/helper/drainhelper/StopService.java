/*
 * Stops the database's VSS writer service and then the database service itself, each with net
 * stop, but only when WindowsServiceReporter shows the service exists and is not already stopped.
 * The private one-argument process checks the state and then calls the inherited four-argument
 * process.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class StopService extends WindowsWork
{
	private final Language lang;
	private final UpgLogger logger;
	private final DispatcherHelper dispatcherHelper;
	private final ExecutionEnv.SelectDB selectDB;

	public StopService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
		this.logger = dispatcherHelper.getLogger();
		this.selectDB = selectDB;
	}

	@Override
	public void action() throws AutoUpgException
	{
		String dbName = dispatcherHelper.getUc().getDbName();
		// For a database named ORCL the writer service is OracleVssWriterORCL.
		String writerSvc = "OracleVssWriter" + dbName;
		// SOURCE stops the source service, and TARGET, as used by DeleteService, stops the
		// AutoUpgrade-created service.
		String svc = selectDB == ExecutionEnv.SelectDB.SOURCE ? sourceSvcName : oracleAutoUpgradeServiceName;
		// Stop the VSS writer service before the database service
		process(Arrays.asList("net", "stop", writerSvc));
		process(Arrays.asList("net", "stop", svc));
	}

	private void process(List<String> runCommand) throws AutoUpgException
	{
		// The service name is taken from the last command element, so every command passed here
		// must end with it.
		String serviceName = runCommand.get(runCommand.size() - 1);
		WindowsServiceReporter.ServiceState serviceState = WindowsServiceReporter.getServiceStatus(
				dispatcherHelper.getUc(), dispatcherHelper.getLogger(), serviceName);
		// A service that does not exist or is already stopped is only logged, so stopping twice or
		// stopping a missing service does not fail.
		if (serviceState == WindowsServiceReporter.ServiceState.NON_EXISTENT
				|| serviceState == WindowsServiceReporter.ServiceState.STOPPED)
		{
			logger.info(lang.entxt("WINDOWS_SERVICE_NO_NEED_TO_STOP", serviceName, serviceState));
		}
		else
		{
			logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
			logger.info(lang.entxt("STOPPING_WINDOWS_SERVICE", serviceName));
			// Failures use ERROR1707, the same code CreateService uses for sc create, with no
			// output pattern.
			process(runCommand, "success", Constants.ERROR1707, null);
			logger.info(lang.entxt("WINDOWS_SERVICE_STOPPED", serviceName));
		}
	}
}
