package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "DEVC", 
    fixable = false, 
    lastModified = "05/13/17"
  )
public class default_resource_limit extends Check {
  public default_resource_limit(ChecksEngine engine) {
    super(engine);
    PDBCompatible           = true;
    fixable                 = true;
    minIncVersion           = "10.2";
    maxExcVersion           = "12.1.0.2";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.WARNING;
  }

  public Action checkCode(String oh, String conName) throws Exception {
    String checkCode = null;
    String pFileParamValue = engine.getParamFromPFile("resource_limit", PFileScope.DURING_UPGRADE);
    
    // FALSE in any letter case skips the query. A missing parameter or any other value runs the
    // full check.
    if ( (pFileParamValue != null) && (pFileParamValue.equalsIgnoreCase("FALSE")) ) {
      // If the RESOURCE_LIMIT parameter in PFILE is explicitly set to FALSE,
      // just return success.
      checkCode = engine.assemble(
        "DECLARE",
        "BEGIN",
        "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;",
        "/"
      );
    }
    else {
      checkCode = engine.assemble(
        "DECLARE",
        "  ret_val      NUMBER := 0;     -- return value from check_stmt",
        "  check_stmt   VARCHAR2(1000);  -- check if resource_limit warning is needed",
        "BEGIN",
        "  ",
        "  --",
        "  --    RESOURCE_LIMIT warning is needed IF 1 is returned because all conditions",
        "  --    are met:",
        "  --    a) if RESOURCE_LIMIT init parameter is currently using the default value",
        "  --       AND",
        "  --    b) there are non-default/non-unlimited customized resource limits",
        "  --       applied to 1 or more users",
        "  --       AND",
        "  --    c) db-to-be-upgraded's version is at 12.1.0.1 or older",
        "  --",
        "  check_stmt :=",
        "    'SELECT 1 FROM sys.v$parameter ' ||",
        "    'WHERE ' ||",
        "    '( ' ||                                                 -- criteria (a)",
        "    '    (upper(name) = ''RESOURCE_LIMIT'' AND isdefault = ''TRUE'') ' ||",
        "    '  AND ' ||                                             -- criteria (b)",
        "    '    0 < (SELECT count(*) ' ||",
        "    '         FROM sys.dba_users ' ||",
        "    '         WHERE profile in ' ||",
        "    '           (SELECT unique(profile) ' ||",
        "    '            FROM sys.dba_profiles ' ||",
        "    '            WHERE resource_type = ''KERNEL'' and ' ||",
        "    '                  limit not in (''UNLIMITED'', ''DEFAULT'')) ' ||",
        "    '        ) ' ||",
        "    '  AND ' ||                                             -- criteria (c)",
        "    '    1 = (SELECT count(*) ' ||",
        "    '         FROM sys.registry$ ' ||",
        "    '         WHERE ' ||",
        "    '           upper(cid) = ''CATPROC'' AND ' ||",
        "    '           (substr(version, 1, 4) in (''10.2'', ''11.1'', ''11.2'') ' ||",
        "    '            OR substr(version, 1, 8) = ''12.1.0.1'') ' ||",
        "    '        ) ' ||",
        "    ')';",
        "",
        "  -- check if a warning - about RESOURCE_LIMIT defaulting to TRUE starting",
        "  -- in 12102 - needs to be generated",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "       check_stmt",
        "       INTO ret_val;",
        "  EXCEPTION",
        "    WHEN NO_DATA_FOUND THEN",
        "      ret_val := 0;",
        "    WHEN OTHERS THEN",
        "      dbms_output.put_line('ORA' || SQLCODE ||",
        "                           ': Error in DEFAULT_RESOURCE_LIMITS check_stmt:');",
        "      dbms_output.put_line(SQLERRM);",
        "  END; ",
        "",
        "  -- return success status if check returns a 0",
        "  -- i.e., don't generate warning if ret_val is 0 and do generate warning",
        "  -- if ret_val is 1.",
        "  IF (ret_val = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
        "  END IF;",
        "END;",
        "/"
      );
    }
    return Action.newPlSqlAction(checkCode);
  }

  /**
   * Only when run is true is resource_limit set to FALSE, updated or added, in the pfile scoped to
   * the upgrade. With run false nothing is written, yet a Java fix action is still returned.
   */
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    String parameter = "resource_limit", value = "FALSE";
    if (run)
      engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
    return Action.newJavaFix();
  }
}
