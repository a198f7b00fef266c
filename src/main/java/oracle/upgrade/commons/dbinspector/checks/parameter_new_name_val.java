/*
 * Reports, as an error-level precheck, each non-default parameter marked as renamed that has a map
 * from old values to new values. It is reported when its old name remains in a pfile, or when its
 * new name in a pfile still carries the current value. checkCode and fixUpCode pick parameters by
 * the same three conditions and share getNewValue to map the current value. The fixup asks the
 * engine to rename and revalue the entry in both the during-upgrade and the after-upgrade pfile.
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
 * Verifies if some parameter already remove in a previous version has name and value replaced 
 * by a new name and new value.
 */
@CheckInfo(contact = "bjones", fixable = true, lastModified = "01/07/19")
public class parameter_new_name_val extends Check {

	public parameter_new_name_val(ChecksEngine engine) {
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
		List<String> newNameValParams = new ArrayList<String>();
		for (String parameter : engine.getAllParameters().keySet()) {
			Parameter param = engine.getAllParameters().get(parameter);
			if (
					(!param.isDefault()) &&
					(param.isRenamed()) &&
					(param.hasNewValues())
				) {
				boolean isOldParamNameIncludedInPfile = false;
				boolean isOldParamValueIncludedInPfile = false;
				
				/* 
				 * The old name is only looked up in the pfiles when the parameter was
				 * actually renamed.
				 */
				if (!param.getName().equalsIgnoreCase(param.getRenamedToName())) {
					if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
						isOldParamNameIncludedInPfile = true;
					}
					if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
						isOldParamValueIncludedInPfile = isOldParamValueIncludedInPfile;
						isOldParamNameIncludedInPfile = true;
					}
				}
				
				/* 
				 * When a new value exists, check whether the parameter under its new name
				 * still holds the current (old) value in either pfile.
				 */
				String newValue = getNewValue(param);
				// getNewValue returns null when the current value has no mapping. Then only the
				// old-name test can report the parameter, and the report row shows the text null
				// as the new value.
				if (newValue != null) {
					// Quotes are stripped from both sides, so a pfile value 'TRUE' matches a
					// current value TRUE; the comparison also ignores case.
					String currentValue = param.getValue().replace("'","");
					String paramInPfile = engine.getParamFromPFile(param.getRenamedToName(), PFileScope.DURING_UPGRADE);
					if ((paramInPfile != null) && paramInPfile.replace("'","").equalsIgnoreCase(currentValue)) {
						isOldParamValueIncludedInPfile = true;
					}
					paramInPfile = engine.getParamFromPFile(param.getRenamedToName(), PFileScope.AFTER_UPGRADE);
					if ((paramInPfile != null) && paramInPfile.replace("'","").equalsIgnoreCase(currentValue)) {
						isOldParamValueIncludedInPfile = true;
					}
				}

				/*
				 * Report the parameter if its old name or its old value is still in a pfile.
				 */
				if ((isOldParamNameIncludedInPfile) || (isOldParamValueIncludedInPfile)) {
					newNameValParams.add(param.getName() + "#" + param.getRenamedToName() + "#" + newValue);
				}
			}
		}
		if (newNameValParams.size() == 0) {
			return Action.newJavaResult("SUCCESS");
		} else {
			// The resolved report key comes first, then one row per parameter holding the old
			// name, the new name and the new value.
			String result = engine.val("C_ORACLE_VERSION_REPORT") + "#" + 
							engine.serializeTable(newNameValParams,"#", "Parameter#Name#New value");
			return Action.newJavaResult(result);
		}
	}

	@Override
	public Action fixUpCode(String oh, String conName,boolean run) throws Exception {
		// With run false nothing is changed, but a Java fix action is still returned.
		if (run) {
			for(String pName : engine.getAllParameters().keySet()) {
				Parameter param = engine.getAllParameters().get(pName);
				if (
						(!param.isDefault()) &&
						(param.isRenamed()) &&
						(param.hasNewValues())
					) {
					// Unlike checkCode, no pfile lookup is done here, so the update is requested
					// in both scopes for every selected parameter, and newValue may be null.
					String newValue = getNewValue(param);
					engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue, PFileScope.DURING_UPGRADE);
					engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue, PFileScope.AFTER_UPGRADE);
				}
			}
		}
		return Action.newJavaFix();
	}

	/**
	 * Scans every key of the new-value map and keeps the last key that matches the quote-stripped
	 * current value, ignoring case. For example, a current value 'Full' with a key FULL mapped to
	 * X returns X.
	 */
	private String getNewValue(Parameter param) {
		String currentValue = param.getValue().replace("'","");
		String newValue = null;
		for(String oValue : param.getNewValue().keySet()) {
			if (currentValue.equalsIgnoreCase(oValue)) {
				newValue = param.getNewValue().get(oValue);
			}
		}
		return newValue;
	}

}
