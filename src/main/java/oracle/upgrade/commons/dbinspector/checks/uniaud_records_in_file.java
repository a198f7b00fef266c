package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_beta",
    fixable = true,
    lastModified = "11/14/2018"
)
public class uniaud_records_in_file extends Check {

  public uniaud_records_in_file(ChecksEngine engine) {
    super(engine);

    PDBCompatible = true;
    fixable = true;
    minIncVersion = "12.2.0.1";
    maxExcVersion = "NONE";
    introducedInRelease = "19.2";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;

  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The version test compares four-character strings lexically: '12.2' and '19.3' pass, while
    // '12.1' and '11.2' skip the count. A missing CATPROC row raises NO_DATA_FOUND, which the
    // handler turns into SUCCESS. An aud_recs value of 0 or 1 also prints SUCCESS.
    String checkCode = engine.assemble(
      "DECLARE",
      "  aud_recs     NUMBER := 0;",
      "  db_version   VARCHAR2(5);",
      "",
      "BEGIN",
      "",
      "  -- Get the current db version",
      "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
      "  WHERE cid = 'CATPROC';",
      "",
      "  -- GV$UNIFIED_AUDIT_TRAIL gets us the number of unified audit records",
      "  -- present in the OS spillover audit files starting RDBMS 12.2 release.",
      "  -- Thus, this check should be restricted to db version >= 12.2.",
      "  -- For other db versions < 12.2, we can recommend it through documentation.",
      "  IF db_version >= ('12.2') THEN",
      "",
      "    -- Get the number of unified audit records present in OS Spillover",
      "    -- audit files (.bin format)",
      "    SELECT count(*) into aud_recs from gv$unified_audit_trail;",
      "",
      "    -- Requiring at least 2 records is expected",
      "    IF (aud_recs > 1) THEN -- records not yet loaded to DB audit table",
      "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "      return;",
      "    END IF;",
      "  END IF;",
      "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "EXCEPTION",
      "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) {
    // The same load call is returned whether or not run is set, because the flag is never
    // consulted.
    String checkCode = engine.assemble(
      "BEGIN",
      "  SYS.DBMS_AUDIT_MGMT.LOAD_UNIFIED_AUDIT_FILES;",
      "END;", "/");
    return Action.newPlSqlAction(checkCode);
  }

}
