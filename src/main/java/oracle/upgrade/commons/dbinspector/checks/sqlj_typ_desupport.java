package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Fails if the CDB_SQLJ_TYPES view (or, when it is missing, the DBA_SQLJ_TYPES view) holds any rows.
 */

@CheckInfo(
    contact = "checkowner5",
    fixable = false,
    lastModified = "08/08/18")
public class sqlj_typ_desupport extends Check {

  public sqlj_typ_desupport(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "12.2.0.2";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
  }

  @Override
  public Action checkCode(String oh, String conName) {
  	
    // Both views are looked up in DBA_OBJECTS first, with rownum <= 1 capping each count at 1.
    // Only a view that exists is then queried, through EXECUTE IMMEDIATE, so a missing view never
    // breaks compilation of the block. If neither view exists, sqlj_type_cnt stays 0 and the block
    // prints SUCCESS.
    String checkCode = engine.assemble(
            "DECLARE",
            "  cdb_sqlj_exists number := 0;",
            "  dba_sqlj_exists number := 0;",
            "  sqlj_type_cnt   number := 0;",
            "BEGIN",
            "  ",
            "  select count(*) into cdb_sqlj_exists from SYS.DBA_OBJECTS ", 
            "  where owner = 'SYS' and object_type = 'VIEW'",
            "                      and object_name = 'CDB_SQLJ_TYPES'",
            "                      and rownum <= 1;",
            "  ",
            "  select count(*) into dba_sqlj_exists from SYS.DBA_OBJECTS ",
            "  where owner = 'SYS' and object_type = 'VIEW'",
            "                      and object_name = 'DBA_SQLJ_TYPES'",
            "                      and rownum <= 1;",
            "   ",
            "  if (cdb_sqlj_exists > 0) then",
            "    execute immediate 'select count(*) from SYS.CDB_SQLJ_TYPES'",
            "      into sqlj_type_cnt;",
            "  elsif (dba_sqlj_exists > 0) then",
            "    execute immediate 'select count(*) from SYS.DBA_SQLJ_TYPES'",
            "      into sqlj_type_cnt;",
            "  end if;",
            "  ",
            "  if (sqlj_type_cnt = 0) then",
            "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  else",
            "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "  end if;",
            "END;",
            "/");


    return Action.newPlSqlAction(checkCode);
  }
}
