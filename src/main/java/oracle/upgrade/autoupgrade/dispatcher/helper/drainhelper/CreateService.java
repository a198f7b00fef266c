/*
 * Registers the AutoUpgrade Windows service with sc create, then starts it and waits. Any service
 * of that name is first removed through DeleteService, which stops it before deleting. Failures
 * from that delete and from the later start are swallowed, so only the create step can end action
 * with an exception.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CreateService extends WindowsWork
{
	private final Language lang;
	private final DispatcherHelper dispatcherHelper;
	private final ExecutionEnv.SelectDB selectDB;

	public CreateService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
		this.selectDB = selectDB;
	}

	@Override
	public void action() throws AutoUpgException
	{
		UpgLogger logger = dispatcherHelper.getLogger();
		// The binary path comes from pathRestore when working on the source and from pathDefault
		// otherwise, and each is wrapped in double quotes for sc.
		String pth = selectDB == ExecutionEnv.SelectDB.SOURCE ? "\"" + pathRestore + "\"" : "\"" + pathDefault + "\"";
		Optional.of(oracleAutoUpgradeServiceName);
		try
		{
			DeleteService deleteService = new DeleteService(dispatcherHelper, selectDB);
			deleteService.action();
		}
		catch (AutoUpgException ignored)
		{
			// do nothing
		}
		// binPath= and the path are separate arguments, which matches sc's rule of a space after
		// the equals sign.
		List<String> runCommand = new ArrayList<>(Arrays.asList("sc", "create",
				"\"" + oracleAutoUpgradeServiceName + "\"", "binPath=", pth));
		logger.info(lang.entxt("RUNNING_CMD", runCommand.toString()));
		dispatcherHelper.getLogger().info(lang.entxt("CREATING_WINDOWS_SERVICE"));
		// The case-insensitive pattern matches output lines containing exist, such as one saying
		// the service already exists; it is passed together with error code ERROR1707.
		process(runCommand,"success", Constants.ERROR1707,
				Pattern.compile("(.*)exist(.*)", Pattern.CASE_INSENSITIVE));
		dispatcherHelper.getLogger().info(lang.entxt("NEW_SERVICE_HAS_BEEN_CREATED", oraSvc));
		try
		{
			// The start uses TARGET, so StartService picks oracleAutoUpgradeServiceName, the
			// service just created, whatever selectDB this object holds.
			StartService startService = new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET);
			startService.action();
		}
		catch (AutoUpgException ignored)
		{
		}
		try
		{
			// Fixed 30-second pause. An interrupt cuts it short and the interrupt status is kept.
			Thread.sleep(30000);
		}
		catch (InterruptedException ignored)
		{
			Thread.currentThread().interrupt();
		}
	}
}
