/*
 * Finds initialization parameters that are set to a non-default value under a name that has since
 * been renamed, and rewrites them in the upgrade parameter files. checkCode walks every parameter
 * the engine knows, keeps those that are non-default, renamed and without new values, and reports
 * only the ones whose old name appears in the during-upgrade or after-upgrade pfile. fixUpCode
 * applies the same filter and renames each match in both pfile scopes. It first tries
 * renameCommitWrite for commit_write, which splits that one parameter into two.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "01/07/19",
    contact = "dev_one",
    fixable = true
)
public class parameter_rename extends Check {


	public parameter_rename(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "18";
		stage = Stage.PRECHECKS;
		severity = Severity.ERROR;
		serialFixUp = true;
	}

	@Override
	public Action checkCode(String oh, String conName) throws Exception {
		
		List<String> renamedParams = new ArrayList<String>();
		
		for(String parameter : engine.getAllParameters().keySet()) {
			Parameter param = engine.getAllParameters().get(parameter);
			// This filter must stay the same as the one in fixUpCode, so that the fix covers every
			// parameter the check can report.
			if(!param.isDefault() && param.isRenamed() && !param.hasNewValues()) {
				boolean isOldParamNameIncludedInPfile = false;
				
				if(engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
					isOldParamNameIncludedInPfile = true;
				}
				if(engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
					isOldParamNameIncludedInPfile = true;
				}
				// The parameter is reported if its old name is found in either scope. It does not
				// need to be in both.
				if(isOldParamNameIncludedInPfile) {
					// Each row has the form oldName#newName. The # matches the separator and the
					// two-column header passed to serializeTable below.
					renamedParams.add(param.getName() + "#" + param.getRenamedToName());
				}
			}
		}
    		// SUCCESS is returned only when no reportable parameter was found. Any other text is
    		// treated as the finding.
    		if(renamedParams.size()==0){
    			return Action.newJavaResult("SUCCESS");
    		}
    		// The result is the source version, the target version and then the table rows, all
    		// joined by #.
    		String result = engine.val("DB_VERSION_3_DOTS") + "#" +  
    				engine.val("C_ORACLE_HIGH_VERSION_3_DOTS") + "#" +
    				engine.serializeTable(renamedParams, "#", "Parameter#Name");
		return  Action.newJavaResult(result);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
		if (!run) return Action.newJavaFix();
		for(String parameter : engine.getAllParameters().keySet()) {
			Parameter param = engine.getAllParameters().get(parameter);
			if(!param.isDefault() && param.isRenamed() && !param.hasNewValues()) {
				if(param.getName().equalsIgnoreCase("commit_write")) {
					// When the commit_write value does not match the expected pattern, the code
					// falls through to the plain rename below.
					if(renameCommitWrite(param)) continue;
				}
				engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.DURING_UPGRADE);
				engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.AFTER_UPGRADE);
			}
		}
		return Action.newJavaFix();
	}
	
	/**
	 * Strips single quotes and then looks for the first IMMEDIATE or BATCH, followed by a comma
	 * and WAIT or NOWAIT. For example, 'BATCH, NOWAIT' becomes commit_logging=BATCH plus a new
	 * commit_wait=NOWAIT entry in both scopes. The match is case-sensitive and the order is fixed,
	 * so a value like WAIT,BATCH or batch,wait returns false.
	 */
	private boolean renameCommitWrite(Parameter param) throws Exception {
		Pattern commitWritePattern = Pattern.compile("(IMMEDIATE|BATCH)\\s*,\\s*(WAIT|NOWAIT)");
		Matcher m = commitWritePattern.matcher(param.getValue().replace("'", ""));
		if(m.find()) {
			engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.DURING_UPGRADE);
			engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.AFTER_UPGRADE);
			engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
			engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.AFTER_UPGRADE);
			return true;
		}
		return false;
	}
}
