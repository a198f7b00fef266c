/*
 * Makes sure pga_aggregate_limit is at least a minimum derived from the memory parameters and the
 * process count. If it is not, the fix raises it in both pfiles. checkCode and fixUpCode both get
 * that minimum from deriveMinVal. A missing, default or zero limit always passes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
   lastModified = "02/20/19",
   contact = "dev_two",
   fixable = true
)
public class pga_aggregate_limit extends Check {
   public pga_aggregate_limit(ChecksEngine engine) {
      super(engine);
      this.PDBCompatible = false;
      this.fixable = true;
      this.minIncVersion = "12.1";
      this.maxExcVersion = "NONE";
      this.introducedInRelease = "12.2";
      this.stage = Stage.PRECHECKS;
      this.severity = Severity.ERROR;
   }

  /**
   * With memory_target unset or 0, the base is twice pga_aggregate_target. Otherwise it is
   * memory_max_target. The base is then raised to at least 2 GB and to at least processes × 3 MB.
   * For example, a 1 GB pga_aggregate_target gives 2 GB, but 1000 processes give 3000 MB, which is
   * larger, so 3000 MB is returned. Values are parsed with Long.parseLong and must be plain digit
   * strings.
   */
  private long deriveMinVal(Parameter pgaAggregateLimit) {
    long pga_limit_min = 0L;
    String tmp = engine.getParameterValue("memory_target");
      if (tmp == null || tmp.equals("0")) {
      tmp = engine.getParameterValue("pga_aggregate_target");
      if (tmp != null && !tmp.equals("0"))
        pga_limit_min = Long.parseLong(tmp) * 2;
    }
    else {
      tmp = engine.getParameterValue("memory_max_target");
      if (tmp != null)
        pga_limit_min = Long.parseLong(tmp);
    }
    long pga_limit_default_min = (long)engine.convertUnits(ChecksEngine.Unit.GB, 2, ChecksEngine.Unit.Bytes);
    if (pga_limit_min < pga_limit_default_min)
      pga_limit_min = pga_limit_default_min;;
    // The processes entry must be in the parameter map and hold an integer, or this line throws.
    int processes = Integer.parseInt(engine.getAllParameters().get("processes").getValue()); 
    long pga_limit_proc_min = (long) processes * (long) engine.convertUnits(ChecksEngine.Unit.MB, 3, ChecksEngine.Unit.Bytes);
    if (pga_limit_min < pga_limit_proc_min)
      pga_limit_min = pga_limit_proc_min;
    return pga_limit_min;
  }
     
   @Override
   public Action checkCode(String oh, String conName) throws Exception {
      Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");
      if (pgaAggregateLimit == null) {
         return Action.newJavaResult("SUCCESS");
      }
      // A limit of 0 or an unset limit is accepted without comparing it to the minimum.
      if (pgaAggregateLimit.isDefault() || pgaAggregateLimit.getValue().equals("0")) {
         return Action.newJavaResult("SUCCESS");
      }
      
      long pga_limit_min = deriveMinVal(pgaAggregateLimit);
      long pgaAggregateLimitDuring = engine.convertToBytes(engine.getParamFromPFile("pga_aggregate_limit", PFileScope.DURING_UPGRADE));
      long pgaAggregateLimitAfter = engine.convertToBytes(engine.getParamFromPFile("pga_aggregate_limit", PFileScope.AFTER_UPGRADE));
      // unless both pfiles already hold the same sufficient value, compare the current value with the minimum
      if (pgaAggregateLimitDuring != pgaAggregateLimitAfter || pgaAggregateLimitDuring < pga_limit_min) {
	 // The comparison uses the parameter's current value. For example, a current value of 2 GB
	 // against a 3000 MB minimum fails and reports the current value and the minimum, joined by #.
	 long pgaAggregateLimitValue = Long.parseLong(pgaAggregateLimit.getValue());
	 if (pgaAggregateLimitValue < pga_limit_min) { 
   	     String result = engine.val("C_ORACLE_VERSION_REPORT") + "#" +  
   	 	   pgaAggregateLimit.getValue() + "#" + pga_limit_min;
   	     return Action.newJavaResult(result);
	 } 
      }
      return Action.newJavaResult("SUCCESS");
   }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    if (!run) return Action.newJavaFix();
    Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");
    long pga_limit_min = deriveMinVal(pgaAggregateLimit);
    // The byte minimum is converted to megabytes and the cast drops any fractional part. For
    // example, 3000 MB is written as 3000M.
    String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, pga_limit_min, ChecksEngine.Unit.MB) + "M";
    // UPDATE_OR_ADD is used so the entry is written whether or not the pfile already has one. Both
    // scopes get the same value.
    engine.fixUpPfile("pga_aggregate_limit", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
    engine.fixUpPfile("pga_aggregate_limit", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    return Action.newJavaFix();
  }
}
