/*
 * Lists, as an informational precheck with no fixup, each deprecated and not obsoleted parameter
 * whose value is non-default and whose name appears in the during-upgrade or the after-upgrade
 * pfile. The pfiles are read only.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This check identifies which deprecated parameters are using a non default value and are set in a pfile.
 * The deprecated parameters found are reported, but the pfile won't be changed.
 */

@CheckInfo(contact = "bjones", fixable = false, lastModified = "01/07/19")
public class parameter_deprecated extends Check {

	public parameter_deprecated(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = false;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "18";
		stage = Stage.PRECHECKS;
		severity = Severity.INFO;
		serialFixUp = true;
	}


	@Override
	public Action checkCode(String oh, String conName) throws Exception {
		List<String> deprecatedParams = new ArrayList<String>();
		// Both pfile lookups only set the same flag, so a parameter present in both pfiles is
		// still listed once.
		for(String parameter : engine.getAllParameters().keySet()) {
			Parameter param = engine.getAllParameters().get(parameter);
			if (
					(!param.isDefault()) &&
					(param.isDeprecated()) &&
					(!param.isObsoleted())
				) {
				boolean isIncludedInPfile = false;
				if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
					isIncludedInPfile = true;
				}
				if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
					isIncludedInPfile = true;
				}
				if (isIncludedInPfile) {
					deprecatedParams.add(param.getName());
				}
			}
		}
		// An empty list yields SUCCESS. Otherwise the names are serialized as a '#'-separated
		// table under a Parameter header, with no report-key prefix.
		if (deprecatedParams.size() == 0) {
			return Action.newJavaResult("SUCCESS");
		} else {
			return Action.newJavaResult(engine.serializeTable(deprecatedParams,"#", "Parameter"));
		}
	}


}
