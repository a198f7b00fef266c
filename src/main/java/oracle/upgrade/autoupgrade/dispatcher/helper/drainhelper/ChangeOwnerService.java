/*
 * Reconfigures the source Windows service (sourceSvcName, inherited from WindowsWork) with sc
 * config so that it runs under the LocalSystem account.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class ChangeOwnerService extends WindowsWork
{
	private final Language lang;
	private final DispatcherHelper dispatcherHelper;
	private final ExecutionEnv.SelectDB selectDB;

	public ChangeOwnerService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.selectDB = selectDB;
		this.dispatcherHelper = dispatcherHelper;
	}

	@Override
	public void action() throws AutoUpgException
	{
		List<String> runCommand = new ArrayList<>();
		// The sc command is first written to a .cmd file of type changeownerservice. A null return
		// means that file could not be deleted or written, and the same command is then run
		// directly as separate arguments, keeping the quotes around the service name and
		// LocalSystem.
		String cmdFileName = new CreateWindowsCommandFile(dispatcherHelper, selectDB)
				.createWindowsCmdFile("sc config \"" + sourceSvcName + "\" obj= \"LocalSystem\"", "changeownerservice");

		if (cmdFileName != null)
			runCommand.addAll(Arrays.asList(cmdFileName));
		else
			runCommand.addAll(Arrays.asList("sc", "config", "\"" + sourceSvcName + "\"", "obj=", "\"LocalSystem\""));
		dispatcherHelper.getLogger().info(lang.entxt("RUNNING_CMD", runCommand.toString()));
		dispatcherHelper.getLogger().info(lang.entxt("CHANGE_SERVICE_OWNER",sourceSvcName));
		// The inherited process receives the word success and error code ERROR1705 with no output
		// pattern, and the closing log line runs only if process returns without throwing.
		process(runCommand, "success", Constants.ERROR1705, null);
		dispatcherHelper.getLogger().info(lang.entxt("CHANGE_SERVICE_OWNER_OK",sourceSvcName));
	}
}
