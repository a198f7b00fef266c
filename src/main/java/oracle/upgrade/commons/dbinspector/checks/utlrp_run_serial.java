/*
 * Warns when job_queue_processes in the pfile for after the upgrade is 1 or less, and offers a
 * fixup that writes a larger value to that pfile. checkCode makes the decision in Java and emits a
 * fixed PL/SQL block that only prints the verdict. fixUpCode derives the new value from
 * Constants.CPU_CORES.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_beta",
    fixable = false,
    lastModified = "11/16/2018"
)
public class utlrp_run_serial extends Check {

  public utlrp_run_serial(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";

    introducedInRelease = "19.2";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    String pFileParamValue = engine.getParamFromPFile("job_queue_processes",
      PFileScope.AFTER_UPGRADE);
    String checkCode = null;

    // A missing parameter passes. A non-numeric value makes Integer.parseInt throw
    // NumberFormatException out of checkCode.
    if (pFileParamValue != null && Integer.parseInt(pFileParamValue) <= 1) {
      checkCode = engine.assemble(
        "DECLARE",
        "BEGIN",
        "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "END;", "/");
    } else {
      checkCode = engine.assemble(
        "DECLARE",
        "BEGIN",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;", "/");
    }

    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    String parameter = "job_queue_processes";
    int job_queue_processes = 0;

    // The value is twice the core count below 4 cores, then a flat 8: 2 cores give 4, 3 give 6,
    // and 4 or more give 8.
    if (Constants.CPU_CORES < 4) {
      job_queue_processes = Constants.CPU_CORES * 2;
    } else {
      job_queue_processes = 8;
    }

    // Without run, the pfile is left unchanged and only the fix action is returned.
    if (run) {
      engine.fixUpPfile(parameter, Integer.toString(job_queue_processes),
        PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
    }

    return Action.newJavaFix();
  }
}
