package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Reports the Windows service status of a given service.
 */
public class WindowsServiceReporter {

	private final Language lang = Language.getInstance();

	/**
	 * Exit code sc returns for a service name that is not installed; it is tested before the
	 * output is parsed because that case prints no STATE line.
	 */
	private static final int NO_SERVICE_ERROR_CODE = 1060;
	
	public static enum ServiceState {
		RUNNING, STOPPED, NON_EXISTENT, UNKNOWN;
	}
	
	private WindowsServiceReporter() {
		
	}
	
	/**
	 * Calls Windows SC(manager) to query the status of a given service.
	 * 
	 * @param upgcfg upgrade configuration
	 * @param logger process logger
	 * @param serviceName service name
	 * @return service instance status
	 */
	public static ServiceState getServiceStatus(UpgradeConfig upgcfg, UpgLogger logger,
			String serviceName) {

		final Language lang = Language.getInstance();
		logger.info(lang.entxt("START"));
		
		logger.info(lang.entxt("WSRPT_QUERY", serviceName));

		List<String> commands = Arrays.asList("sc", "query", serviceName);

		ExecuteProcess proc = new ExecuteProcess(
				ExecutionEnv.getEnv(upgcfg, ExecutionEnv.SelectDB.SOURCE), logger);

		ExecuteProcess.ProcessResult pResult = proc.doCmds(commands, null, null, true);

		ServiceState svcState;
		if( pResult.errorCode == NO_SERVICE_ERROR_CODE) {
			//Error 1060: The specified service does not exist as an installed service.
			svcState = ServiceState.NON_EXISTENT;
		} else {
			// Matches a line such as "STATE : 4 RUNNING" and captures RUNNING. Any other state,
			// for example "2 START_PENDING", does not match and yields UNKNOWN.
			Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*\\d+\\s*(RUNNING|STOPPED)\\s*$", 
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher m = statePattern.matcher(pResult.outputStr);
			if (m.find()) {
				svcState = ServiceState.valueOf(
						m.group(1));
			} else {
				svcState =  ServiceState.UNKNOWN;
			}
		}
		
		logger.info(lang.entxt("WSRPT_STATUS", serviceName, svcState));
		logger.info(lang.entxt("END"));
		
		return svcState;
	}
}
