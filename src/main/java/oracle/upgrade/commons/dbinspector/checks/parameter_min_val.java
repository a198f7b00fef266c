package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * If used parameter is lesser than minimum value, should change to minimum; If
 * such parameter is not set explicitly, should set.
 * 
 * DB_CACHE_SIZE JAVA_POOL_SIZE SHARED_POOL_SIZE LARGE_POOL_SIZE
 * STREAMS_POOL_SIZE PGA_AGGREGATE_TARGET SGA_TARGET MEMORY_TARGET processes
 */
@CheckInfo(contact = "bjones", fixable = true, lastModified = "01/11/19")
public class parameter_min_val extends Check {

	private Language lang = Language.getInstance();
	

	public parameter_min_val(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = true;
		minIncVersion = "NONE";
		maxExcVersion = "NONE";
		introducedInRelease = "18";
		stage = Stage.PRECHECKS;
		severity = Severity.WARNING;
		serialFixUp = true;
	}
	

	@Override
	public Action checkCode(String oh, String conName) throws Exception {

		List<String> minValueParams = new ArrayList<String>();
		
		// processes is always examined, even at its default value; the other memory parameters are
		// skipped when default.
		for (Parameter cParam : getMemParams()) {
			StringBuilder buffer = new StringBuilder();
			
			// If parameter is default and is not the processes parameter, skip this parameter
			boolean isDefault = engine.parameterIsDefault(cParam.getName());
			boolean isNotProcesses = !cParam.getName().equalsIgnoreCase("processes");
			
			if (isDefault && isNotProcesses)
				continue;

			
			// Fill pValue with parameter value or zero if the value is null
			String paramValueStr = cParam.getValue();
			long pValue;
			if (paramValueStr != null) {
				// A non-numeric value makes Long.parseLong throw NumberFormatException. A null
				// value counts as 0, which is below any positive minimum.
				pValue = Long.parseLong(paramValueStr);
			}
			else {
				pValue = 0;
			}
			
			// Check if parameter is in pfile
			if (engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null) {
				logger.info(lang.entxt("DBUI_MSG1", cParam.getName()));
				engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
			}

			// Get parameter value in the pfile
			long paramValueInPFile = memParamValue(cParam.getName());
			
			// Writes in minValueParams just when currentValue and pfile value are less than minimum value
			if (pValue < cParam.getMinValue() && paramValueInPFile < cParam.getMinValue()) {
				// The first column is a space for CDBs and for processes, and "*" otherwise.
				// Example row: "*#shared_pool_size#100#200".
				if ((uc.isCdb() || !isNotProcesses)) {
					buffer.append(" ");
				}
				else {
					buffer.append("*");
				}
				buffer.append("#").append(cParam.getName()).append("#");
				buffer.append(cParam.getValue()).append("#");
				buffer.append(cParam.getMinValue());
				minValueParams.add(buffer.toString());
			}
		}

		// create table report
		if (minValueParams.size() == 0) {
			return Action.newJavaResult("SUCCESS");
		} else {
			// The header starts with an empty column to match that marker column.
			return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT")
					+ "#"
					+ engine.serializeTable(minValueParams, "#",
							"#Parameter#Currently#minimum"));
		}
	}
	

	// Return a list containing parameter info of the memory params
	private List<Parameter> getMemParams () {
		// Initialize params variable with memory parameters

		Parameter db_cache_size = engine.getAllParameters().get("db_cache_size");
		Parameter java_pool_size = engine.getAllParameters().get("java_pool_size");
		Parameter shared_pool_size = engine.getAllParameters().get("shared_pool_size");
		Parameter large_pool_size = engine.getAllParameters().get("large_pool_size");
		Parameter streams_pool_size = engine.getAllParameters().get("streams_pool_size");
		Parameter pga_aggregate_target = engine.getAllParameters().get("pga_aggregate_target");
		Parameter sga_target = engine.getAllParameters().get("sga_target");
		Parameter memory_target = engine.getAllParameters().get("memory_target");
		Parameter processes= engine.getAllParameters().get("processes");
		
		return Arrays.asList(db_cache_size, java_pool_size, shared_pool_size, large_pool_size,
				streams_pool_size, pga_aggregate_target, sga_target, memory_target, processes);
	}
	
	// Return the value of the param in the pfile
	private long memParamValue (String paramName) throws Exception {

		// A quoted value has its quotes stripped before conversion, so '512M' and 512M convert
		// alike.
		String pfileValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE).trim();

		
	    Pattern numbers = Pattern.compile("^'(.+)'$");
	    Matcher m = numbers.matcher(pfileValue);
	    if(m.find()) {
	    	return engine.convertToBytes(m.group(1));
	    }
	    else {
	    	return engine.convertToBytes(pfileValue);
	    }
	
	
	}

	
	@Override
	public Action fixUpCode(String oh, String conName, boolean run) throws Exception {

		// Without run, nothing in either pfile changes.
		if (!run)
			return Action.newJavaFix();
		
		for (Parameter cParam : getMemParams()) {
			// If parameter is default and is not the processes parameter, skip this parameter
			boolean isDefault = engine.parameterIsDefault(cParam.getName());
			boolean isProcesses = cParam.getName().equalsIgnoreCase("processes");
			if (isDefault && !isProcesses)
				continue;
			
			// Fill pValue with parameter value or zero if the value is null
			long pValue;
			String paramValueStr = cParam.getValue();
			if (paramValueStr != null) {
				pValue = Long.parseLong(paramValueStr);
			}
			else {
				pValue = 0;
			}
			
			// Check if parameter is in pfile; if not, add them to the current and after pfile
			if (engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null) {
				logger.info(lang.entxt("DBUI_MSG1", cParam.getName()));
				engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
				engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD, PFileScope.AFTER_UPGRADE);
			}
			
			// Update parameters lesser than min value in both pfiles
			if (pValue < cParam.getMinValue()) {
				String parameter = cParam.getName();
				String value;
				// processes gets 10% headroom, rounded up: a minimum of 300 gives 330, and 301
				// gives ceil(331.1) = 332.
				if (isProcesses)
					value = String.valueOf((int) Math.ceil((cParam.getMinValue())* 1.1));
				else
					value = String.valueOf(cParam.getMinValue());
				engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER, PFileScope.DURING_UPGRADE);
				engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER, PFileScope.AFTER_UPGRADE);
			}
		}
		
		return Action.newJavaFix();
	}


}
