/*
 * Removes the AutoUpgrade Windows service with sc delete, after first trying to stop it.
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

public class DeleteService extends WindowsWork
{
	private final Language lang;
	private final ExecutionEnv.SelectDB selectDB;
	private final DispatcherHelper dispatcherHelper;

	public DeleteService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
		this.selectDB = selectDB;
	}

	@Override
	public void action() throws AutoUpgException
	{
		List<String> runCommand = Arrays.asList("sc", "delete", oracleAutoUpgradeServiceName);
		dispatcherHelper.getLogger().info(lang.entxt("RUNNING_CMD", runCommand.toString()));
		try
		{
			// The stop uses TARGET, so it stops oracleAutoUpgradeServiceName, the same service
			// being deleted; a failed stop is ignored so the delete is still attempted.
			StopService stopService = new StopService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
			stopService.action();
		}
		catch (AutoUpgException ignored)
		{
			// do nothing
		}
		dispatcherHelper.getLogger().info(lang.entxt("DELETE_SERVICE"));
		// The expected word is delete rather than success, and the case-insensitive exist pattern
		// matches output lines such as one saying the service does not exist; failures are tied to
		// ERROR1702.
		process(runCommand, "delete", Constants.ERROR1702,
				Pattern.compile("(.*)exist(.*)", Pattern.CASE_INSENSITIVE));
		// The closing message names oraSvc, a WindowsWork field, and is written only when process
		// returns normally.
		dispatcherHelper.getLogger().info(lang.entxt("WINDOWS_SERVICE_DELETED", oraSvc));
	}
}
