/*
 * Base for Windows service steps: the constructor precomputes, from the upgrade config, the
 * SID-based service names, the oradim paths in the source and target homes and the ORACLE.EXE
 * binary paths. Subclasses implement action() using these values together with process(), which
 * runs one command in the chosen database environment and turns a failed run into an
 * AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public abstract class WindowsWork {

	private final DispatcherHelper dispatcherHelper;
	private final ExecutionEnv.SelectDB executionEnv;

	/* help text/exception */
	final String oracleAutoUpgradeServiceName, sourceSvcName, oradimSourceVersion, oradimTargetVersion,
			serviceInstance, serviceOnly, binPath, pathDefault, pathRestore, oraSvc;

	public WindowsWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv) {
		this.dispatcherHelper = dispatcherHelper;
		this.executionEnv = executionEnv;
		UpgradeConfig upgradeConfig = dispatcherHelper.getUc();
		this.sourceSvcName = "OracleService" + upgradeConfig.getSID();

		String fileSeparator = File.separator;
		String oradim = fileSeparator + "bin" + fileSeparator + "oradim.exe";
		// Holds the binary path followed by the SID as its argument; with target home C:\db19 and
		// SID ORCL, pathDefault becomes C:\db19\bin\ORACLE.EXE ORCL.
		String pth = fileSeparator + "bin" + fileSeparator + "ORACLE.EXE " + upgradeConfig.getSID();

		this.oradimSourceVersion = upgradeConfig.getSourceHome() + oradim;

		this.oradimTargetVersion = upgradeConfig.getTargetHome() + oradim;

		this.serviceInstance = "srvc,inst";

		this.serviceOnly = "srvc";

		this.binPath = "binPath=";

		this.pathDefault = upgradeConfig.getTargetHome() + pth;

		this.pathRestore = upgradeConfig.getSourceHome() + pth;

		this.oraSvc = "OracleService" + upgradeConfig.getSID();

		this.oracleAutoUpgradeServiceName = DispatcherHelperEngine.getOracleAutoUpgradeServiceName(dispatcherHelper);

	}

	/**
	 * To process the Windows command
	 * 
	 * @param runCommand        run command for windows
	 * @param token             success token
	 * @param error             exception
	 * @param ignorePattern
	 * @throws AutoUpgException
	 */
	protected void process(List<String> runCommand,String token, String error, Pattern ignorePattern) throws AutoUpgException {
		ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv), 
				dispatcherHelper.getLogger());
		ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, ignorePattern != null);
		// A command fails on a non-zero exit code or when the lower-cased output lacks the token,
		// so a token containing upper-case letters can never match.
		if (pResult.errorCode != 0 || !pResult.outputStr.toLowerCase().contains(token)) {
			String excMessage = error + "#" + pResult.outputStr;
			// The pattern is searched in the combined error-plus-output text, so it can match
			// either the caller's error string or the command output; any match swallows the
			// failure and returns normally.
			if( ignorePattern != null && ignorePattern.matcher(excMessage).find() ) {
				return;
			}
			throw new AutoUpgException(excMessage);
		}
	}
	
	/**
	 * To call the Action
	 * @throws AutoUpgException 
	 */
	abstract public void action() throws AutoUpgException;

}
