/*
 * Sets the description text of the AutoUpgrade-created Windows service with sc description, naming
 * the target version from the upgrade config.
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

public class CommentService extends WindowsWork
{
	private final Language lang;
	private final DispatcherHelper dispatcherHelper;

	public CommentService(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
	}

	@Override
	public void action() throws AutoUpgException
	{
		// The whole description is one list element, so its spaces stay inside a single argument;
		// for service X and target version 19 it reads "Creating Oracle Service X in 19 from
		// AUTOUPGRADE".
		List<String> runCommand = new ArrayList<>(Arrays.asList("sc", "description", oracleAutoUpgradeServiceName,
				"Creating Oracle Service " + oracleAutoUpgradeServiceName + " in "
						+ dispatcherHelper.getUc().getTargetVersion() + " from AUTOUPGRADE"));
		dispatcherHelper.getLogger().info(lang.entxt("RUNNING_CMD", runCommand.toString()));
		dispatcherHelper.getLogger().info(lang.entxt("COMMENT_SERVICE",oracleAutoUpgradeServiceName));
		// Failure is reported under ERROR1704 through the inherited process, and no output pattern
		// is given.
		process(runCommand,"success", Constants.ERROR1704, null);
		dispatcherHelper.getLogger().info(lang.entxt("COMMENT_SERVICE_OK",oracleAutoUpgradeServiceName));
	}
}
