/*
 * Produces two PL/SQL blocks over the same tablespace query: a check that prints the tablespaces
 * needing attention and a fixup that changes their state. The query keeps tablespaces whose
 * DBA_TABLESPACES status is not ONLINE and that meet one of four conditions. They are the default
 * permanent tablespace, the default tablespace of a pivot user, a holder of a pivot user's
 * segments, or a holder of an object listed in modeltab$. Pivot users are schemas registered in
 * the SERVER namespace of registry$ or registry$schemas, plus user$ rows with type# 1 and bit 256
 * of spare1 set.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Tablespace status is OFFLINE <br><br>
 *
 * Looks for tablespaces used by the default permanent tablespace setting, by
 * schemas referred to in registry$ or by bundled users, whose status is not
 * ONLINE. The fixup brings OFFLINE ones ONLINE and sets READ ONLY ones READ WRITE. <br><br>
 *
 * @since 19
 * 
 */
@CheckInfo(
    contact = "mlee",
    fixable = true,
    lastModified = "01/24/19")
public class ts_forupg_status extends Check
{
  public ts_forupg_status(ChecksEngine engine)
  {
    super(engine);
    
    PDBCompatible = true;
    fixable = true;
    minIncVersion = "NONE";
    maxExcVersion = "NONE";
    introducedInRelease = "19";
    stage = Stage.PRECHECKS;
    severity = Check.Severity.ERROR;
  }
  
  @Override
  public Action checkCode(String oh, String conName)
  {
    // Each name is appended as ' NAME<br> ', and the final SUBSTR drops the last five characters,
    // which are exactly that trailing '<br> '. For example, USERS then TOOLS gives ' USERS<br>
    // TOOLS<br> ', which is cut to ' USERS<br>  TOOLS' before the header is put in front. The
    // joined list must fit the 4000-byte VARCHAR2, or the concatenation raises an error. Quotes
    // inside the query are doubled because it sits in a PL/SQL string literal.
    String checkCode = engine.assemble("DECLARE",
      "  tablespaces VARCHAR2(4000) := '';",
      "  query VARCHAR2(4000);",
      "  type cursor_t is ref cursor;",
      "  tmp_cursor cursor_t;",
      "  tbs_header VARCHAR2(100) := 'Tablespace<br> -----------------------------<br>';",
      "  tbs_name SYS.DBA_TABLESPACES.TABLESPACE_NAME%TYPE;",
      "BEGIN",
      "  query := 'with pivot_users as",
      "                  (SELECT username",
      "                  FROM dba_users",
      "                  where user_id in (",
      "                    SELECT schema# FROM sys.registry$",
      "                        WHERE namespace = ''SERVER''",
      "                       UNION",
      "                        SELECT schema# FROM sys.registry$schemas",
      "                        WHERE namespace = ''SERVER''",
      "                       UNION",
      "                        SELECT user# FROM sys.user$",
      "                        WHERE type#=1 AND bitand(spare1,256)=256))",
      "                  SELECT tablespace_name",
      "                  FROM dba_tablespaces",
      "                  WHERE status <>''ONLINE'' and tablespace_name IN",
      "                  (",
      "                  SELECT property_value",
      "                   FROM database_properties",
      "                   WHERE property_name = ''DEFAULT_PERMANENT_TABLESPACE''",
      "                 UNION",
      "                  SELECT default_tablespace",
      "                  FROM dba_users",
      "                  WHERE username IN (SELECT username FROM pivot_users)",
      "                 UNION",
      "                  SELECT tablespace_name",
      "                  FROM dba_segments",
      "                  WHERE owner IN (SELECT username FROM pivot_users)",
      "                 UNION",
      "                  SELECT t.name",
      "                  FROM modeltab$ m,  ts$ t, sys_objects s",
      "                  WHERE m.obj#=s.object_id and s.ts_number=t.ts#",
      "                 )';",
      "",
      "  --Inspect the database to make sure there are no tablespaces from Oracle owned users",
      "  --whose stauts is different than ONLINE",
      "  OPEN tmp_cursor FOR query;",
      "  LOOP",
      "          FETCH tmp_cursor INTO tbs_name;",
      "          EXIT WHEN tmp_cursor%NOTFOUND;",
      "          tablespaces := tablespaces || ' ' || tbs_name || '<br> ';",
      "  END LOOP;",
      "  CLOSE tmp_cursor;",
      "",
      "  IF (tablespaces IS NOT NULL) THEN",
      "          tablespaces := SUBSTR(tablespaces, 1, LENGTH(tablespaces) - 5); --Remove last line break",
      "          tablespaces := tbs_header || tablespaces;",
      "          DBMS_OUTPUT.PUT_LINE(tablespaces);",
      "  ELSE",
      "          DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  END IF;",
      "END;",
      "/");
    // The check's result is the text the block prints: SUCCESS, or the header followed by the
    // list.
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run)
  {
    // The query text repeats the one in checkCode; changing one without the other makes the fixup
    // act on a different set than the check reports. For each name, the current status is read. An
    // OFFLINE tablespace is brought ONLINE and its status read again, so one that comes back READ
    // ONLY is also switched to READ WRITE in the same pass. Any other status is left alone. A
    // failing ALTER is not caught, and unlike the check this block prints nothing.
    String fixUpCode = engine.assemble("DECLARE",
      "  tbs_status SYS.DBA_TABLESPACES.STATUS%TYPE;",
      "  tablespaces VARCHAR2(4000) := '';",
      "  query VARCHAR2(4000);",
      "  type cursor_t is ref cursor;",
      "  tmp_cursor cursor_t;",
      "  tbs_header VARCHAR2(100) := 'Tablespace<br> -----------------------------<br>';",
      "  tbs_name SYS.DBA_TABLESPACES.TABLESPACE_NAME%TYPE;",
      "BEGIN",
      "  query := 'with pivot_users as",
      "                  (SELECT username",
      "                  FROM dba_users",
      "                  where user_id in (",
      "                    SELECT schema# FROM sys.registry$",
      "                        WHERE namespace = ''SERVER''",
      "                       UNION",
      "                        SELECT schema# FROM sys.registry$schemas",
      "                        WHERE namespace = ''SERVER''",
      "                       UNION",
      "                        SELECT user# FROM sys.user$",
      "                        WHERE type#=1 AND bitand(spare1,256)=256))",
      "                  SELECT tablespace_name",
      "                  FROM dba_tablespaces",
      "                  WHERE status <>''ONLINE'' and tablespace_name IN",
      "                  (",
      "                  SELECT property_value",
      "                   FROM database_properties",
      "                   WHERE property_name = ''DEFAULT_PERMANENT_TABLESPACE''",
      "                 UNION",
      "                  SELECT default_tablespace",
      "                  FROM dba_users",
      "                  WHERE username IN (SELECT username FROM pivot_users)",
      "                 UNION",
      "                  SELECT tablespace_name",
      "                  FROM dba_segments",
      "                  WHERE owner IN (SELECT username FROM pivot_users)",
      "                 UNION",
      "                  SELECT t.name",
      "                  FROM modeltab$ m,  ts$ t, sys_objects s",
      "                  WHERE m.obj#=s.object_id and s.ts_number=t.ts#",
      "                 )';",
      "",
      "  --Inspect the database to make sure there are no tablespaces from Oracle owned users",
      "  --whose stauts is different than ONLINE",
      "  OPEN tmp_cursor FOR query;",
      "  LOOP",
      "          FETCH tmp_cursor INTO tbs_name;",
      "          EXIT WHEN tmp_cursor%NOTFOUND;",
      "          SELECT status INTO tbs_status FROM dba_tablespaces WHERE tablespace_name = tbs_name;",
      "          IF (tbs_status = 'OFFLINE') THEN",
      "                  EXECUTE IMMEDIATE 'ALTER TABLESPACE ' || tbs_name || ' ONLINE';",
      "                  SELECT status INTO tbs_status FROM dba_tablespaces WHERE tablespace_name = tbs_name;",
      "          END IF;",
      "          IF (tbs_status = 'READ ONLY') THEN",
      "                  EXECUTE IMMEDIATE 'ALTER TABLESPACE ' || tbs_name || ' READ WRITE';",
      "          END IF;",
      "  END LOOP;",
      "  CLOSE tmp_cursor;",
      "END;",
      "/");
    return Action.newPlSqlAction(fixUpCode);
  }
}
