/*
 * Post-upgrade informational step that, when running on Windows, hands back an oradim command line
 * for creating the database service under the target home; on other platforms it only reports
 * SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
	    contact = "DEVB", 
	    fixable = false, 
	    lastModified = "08/21/19"
	  )
	public class create_windows_service extends Check {
	  public create_windows_service(ChecksEngine engine) {
	    super(engine);
	    PDBCompatible           = false;
	    fixable                 = false;
	    minIncVersion           = "NONE";
	    maxExcVersion           = "NONE";
	    introducedInRelease     = "NONE";
	    stage                   = Stage.POSTCHECKS;
	    severity                = Severity.INFO;
	    runScope                = RunScope.AUTOUPGRADE;
	  }

	  public Action checkCode(String oh, String conName) throws Exception {
	    boolean isWindows = Constants.IS_WINDOWS;
	    String targetHome = engine.getUpgradeConfig().getTargetHome();
	    String SID = engine.getUpgradeConfig().getSID().toUpperCase();
	    String targetOrabasehome = engine.getUpgradeConfig().getTargetOHReadOnly();
	    boolean isTargetOHRO = engine.getUpgradeConfig().isTargetOHReadOnly();
	    String targetOracleBaseConfig = engine.getUpgradeConfig().getTargetOracleBaseConfig();
	    // targetPath is getTargetOHReadOnly() when isTargetOHReadOnly() is false and
	    // getTargetOracleBaseConfig() when it is true; its database subfolder is where the command
	    // looks for the spfile.
	    String targetPath = !isTargetOHRO ? targetOrabasehome:targetOracleBaseConfig;
	    if(isWindows) {
	    	// Example: SID orcl becomes ORCL, giving <targetHome>\bin\oradim.exe -NEW -SID {ORCL}
	    	// ... -SPFILE <targetPath>\database\SPFILEORCL.ORA; the braced values are left in the
	    	// text for whoever runs the command to fill in.
	    	return Action.newJavaResult(targetHome + "\\bin\\oradim.exe -NEW -SID {" +
	    	            SID + "} -SYSPWD {MY-SYS-PASSWORD} -MAXUSERS {1000} " +
	    	            "-STARTMODE auto -SPFILE " + targetPath + "\\database\\" +
	    	            "SPFILE" + SID + ".ORA");
	    }
	    return Action.newJavaResult("SUCCESS");
	  }
	}
