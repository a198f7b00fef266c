/*
 * Starts a Windows service with net start, choosing which service in the constructor from
 * selectDB.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class StartService extends WindowsWork
{
	private final Language lang;
	private final DispatcherHelper dispatcherHelper;
	private final String serviceName;

	public StartService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
		// SOURCE picks the source database service, and any other value picks the
		// AutoUpgrade-created service, which is how CreateService starts the service it has just
		// made.
		if (selectDB == ExecutionEnv.SelectDB.SOURCE)
			this.serviceName = sourceSvcName;
		else
			this.serviceName = oracleAutoUpgradeServiceName;
	}

	@Override
	public void action() throws AutoUpgException
	{
		List<String> runCommand = Arrays.asList("net", "start", serviceName);
		dispatcherHelper.getLogger().info(lang.entxt("RUNNING_CMD", runCommand.toString()));
		dispatcherHelper.getLogger().info(lang.entxt("STARTING_NEW_SERVICE",sourceSvcName));
		// The case-insensitive pattern matches output lines that contain already followed later by
		// started, as in a message that the service has already been started; failures use
		// ERROR1706.
		process(runCommand, "success", Constants.ERROR1706,
				Pattern.compile("(.*)already(.*)started", Pattern.CASE_INSENSITIVE));
		dispatcherHelper.getLogger().info(lang.entxt("NEW_SERVICE_STARTED", sourceSvcName));
	}
}
