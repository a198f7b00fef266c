/*
 * Reports a SYS-owned DBMS_JAVA_DEV_TRG trigger that is still enabled after the upgrade, at INFO
 * severity. The check prints SUCCESS only when no such enabled trigger exists. The fix calls
 * SYS.DBMS_JAVA_DEV.ENABLE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    lastModified = "08/29/18",
    contact = "dev_four",
    fixable = true
)
public class post_jvm_mitigat_patch extends Check{

    public post_jvm_mitigat_patch(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = "NONE";
        this.maxExcVersion = "NONE";
        this.stage = Stage.POSTCHECKS;
        this.severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
      
      // The count covers only the trigger owned by SYS with status ENABLED. A disabled or
      // differently owned trigger with the same name counts as zero.
      String checkCode = engine.assemble(
        "DECLARE",
        " ROWS NUMBER;",
        "BEGIN",
        "  select count(1) into ROWS from sys.dba_triggers",
        "  where trigger_name='DBMS_JAVA_DEV_TRG' and owner='SYS'",
        "  and status='ENABLED';",
        "",
        " IF ROWS = 0 THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        " ELSE",
        "    -- Java development is not allowed",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
        " END IF;",
        "END;",
        "/"
      );

        return Action.newPlSqlAction(checkCode);
    }
    
  @Override
    public Action fixUpCode(String oh, String conName, boolean run) {
        // The block is returned whatever the run flag is. It does not look at the check's outcome.
        String checkCode = engine.assemble(
                    "DECLARE",
                    "BEGIN",
                    "    SYS.DBMS_JAVA_DEV.ENABLE;",
                    "END;",
                    "/"
                 );
        return Action.newPlSqlAction(checkCode);
    }
   

}
