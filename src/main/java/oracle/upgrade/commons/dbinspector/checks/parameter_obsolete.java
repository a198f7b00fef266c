/*
 * Reports, as an error-level precheck, each obsoleted parameter with a non-default value whose
 * name is present in the during-upgrade or the after-upgrade pfile. Its fixup deletes such
 * parameters from both pfiles. checkCode and fixUpCode pick parameters by the same two conditions.
 * The fixup, however, requests the deletes without first checking that the name is in either
 * pfile.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Verifies if some parameter already removed in a previous version are set in the pfile.
 */

@CheckInfo(contact = "bjones", fixable = true, lastModified = "01/07/19")
public class parameter_obsolete extends Check {

	public parameter_obsolete(ChecksEngine engine) {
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
		List<String> obsoletedParams = new ArrayList<String>();
		for(String parameter : engine.getAllParameters().keySet()) {
			Parameter param = engine.getAllParameters().get(parameter);
			if (
					(!param.isDefault()) &&
					(param.isObsoleted())
				) {
				boolean isIncludedInPfile = false;
				// Look for the parameter in both the during-upgrade and the after-upgrade pfile
				if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
					isIncludedInPfile = true;
				}
				if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
					isIncludedInPfile = true;
				}
				// A parameter found in both pfiles only sets the same flag, so it is listed once.
				if (isIncludedInPfile) {
					obsoletedParams.add(param.getName());
				}
			}
		}
		// No hits gives SUCCESS. Otherwise a '#'-separated table with a Parameter header is
		// returned, without the report-key prefix that parameter_new_name_val adds.
		if (obsoletedParams.size() == 0) {
			return Action.newJavaResult("SUCCESS");
		} else {
			return Action.newJavaResult(engine.serializeTable(obsoletedParams,"#", "Parameter"));
		}
	}


	@Override
	public Action fixUpCode(String oh, String conName,boolean run) throws Exception {
		// With run false no pfile is touched, and a Java fix action is returned either way.
		if (run) {
			for(String parameter : engine.getAllParameters().keySet()) {
				Parameter param = engine.getAllParameters().get(parameter);
				if (
						(!param.isDefault()) && 
						(param.isObsoleted())
					) {
						// The value argument is left empty for DELETE. The delete is requested for
						// the during-upgrade scope and, on the next line, for the after-upgrade
						// scope, so both pfiles are cleared of the name.
						engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
						engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
				}
			}
		}
		return Action.newJavaFix();
	}

}
