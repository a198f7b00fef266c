/*
 * Writes a single command line into a .cmd file in the upgrade's temp directory and returns its
 * path, so callers can run the file instead of passing the command as separate arguments. The
 * class extends WindowsWork, but its action does nothing and the work happens in
 * createWindowsCmdFile.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class CreateWindowsCommandFile extends WindowsWork
{
	private final Language lang;
	private final DispatcherHelper dispatcherHelper;

	public CreateWindowsCommandFile(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB)
	{
		super(dispatcherHelper, selectDB);
		this.lang = Language.getInstance();
		this.dispatcherHelper = dispatcherHelper;
	}

	@Override
	public void action()
	{
		// stub
	}

	public String createWindowsCmdFile(final String command, final String type)
	{
		UpgradeConfig uc = dispatcherHelper.getUc();
		// The name joins the type and the lower-cased database name with no separator; for
		// example, type changeownerservice and database ORCL give changeownerserviceorcl.cmd in
		// the temp directory.
		String fileName = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + (type)
				+ uc.getDbName().toLowerCase() + ".cmd";
		File file = new File(fileName);
		String msgeng;
		String msgloc;

		// An existing file is removed first so the new command replaces it. A directory of that
		// name is left alone, and opening it for writing then fails into the IOException branch.
		if (file.exists() && file.isFile())
		{
			if (!file.delete())
			{
				msgeng = lang.entxt("ERROR_DELETING_FILE", fileName, lang.entxt("CONTINUE"));
				msgloc = lang.txt("ERROR_DELETING_FILE", fileName, lang.txt("CONTINUE"));
				dispatcherHelper.getLogger().error(msgeng, msgloc);
				// Both failure paths log the English and localized messages and return null, which
				// ChangeOwnerService takes as its cue to run sc directly.
				return null;
			}
		}
		try (FileWriter writer = new FileWriter(file); PrintWriter output = new PrintWriter(writer))
		{
			// println ends the command with the platform line separator.
			output.println(command);
		}
		catch (IOException e)
		{
			msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, lang.entxt("CONTINUE"));
			msgloc = lang.txt("ERROR_WRITING_FILE", fileName, lang.txt("CONTINUE"));
			dispatcherHelper.getLogger().error(msgeng, e, msgloc);
			return null;
		}
		return fileName;
	}
}
