/*
 * Supplies a post-upgrade warning check for user tables that depend on types owned by
 * Oracle-supplied users, either directly or through chains of other types. It also supplies a
 * fix-up that points at utluptabdata.sql. checkCode builds one PL/SQL block, wraps it in a PL/SQL
 * action, and the block reports by printing one line: SUCCESS or the DB_VERSION_4_DOTS text.
 * fixUpCode returns the script reference, prefixed for execution only when run is true. Neither
 * method reads oh or conName.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact="JDOE", fixable=true, lastModified = "05/13/17") 
public class depend_usr_tables extends Check {

  public depend_usr_tables(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = true;
    minIncVersion   = "NONE";
    maxExcVersion   = "NONE";
    stage           = Stage.POSTCHECKS;
    severity        = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The IF picks a branch by comparing dbms_registry.release_version with the
    // C_ORACLE_HIGH_VERSION_4_DOTS text. The first branch matches column type rows with flag bit
    // 256 set, in objects not owned by users having type#=1 and spare1 bit 256. The second branch
    // matches tables (type#=2) not owned by those users or by SERVER registry schemas, and stops
    // at one row. Both walk DEPOBJ with CONNECT BY NOCYCLE, starting from dependencies whose
    // parent is a type (type#=13) owned by such users. So a table reached through an intermediate
    // user type still counts, and a dependency loop ends the walk instead of repeating.
    String checkCode = engine.assemble( 
      "DECLARE",
      "  t_null varchar2(1);",
      "BEGIN",
      "  -- Look for any user tables dependent on Oracle-Maintained types.",
      "  -- If there are any, then IF the -T option is used to set user tablespaces to",
      "  -- READ ONLY during the upgrade, then a post-upgrade action to run ",
      "  -- utluptabdata.sql is required.",
      "", 
      " IF sys.dbms_registry.release_version = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
      "   -- Perform post-upgrade check:",
      "   --   If -T has NOT been used, then all tables should be already upgraded.",
      "   --   If -T was used, and utluptabdata.sql was run successfully, then all",
      "   --       tables should already be upgraded. ",
      "   --   If -T was used but utluptabdata.sql was NOT run to upgrade all of the",
      "   --       remaining tables, then this check will fail post upgrade.",
      "   WITH DEPOBJ AS",
      "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
      "        WHERE DO.OBJ# = D.D_OBJ#",
      "        AND DO.TYPE# IN (2,13)",
      "        )",
      "   SELECT NULL into t_null",
      "   FROM sys.obj$ o, sys.user$ u, sys.col$ c, sys.coltype$ t",
      "   WHERE bitand(t.flags,256) = 256 AND -- UPGRADED = NO",
      "         t.intcol# = c.intcol# AND",
      "         t.col# = c.col# AND",
      "         t.obj# = c.obj# AND",
      "         c.obj# = o.obj# AND",
      "         o.owner# = u.user# AND",
      "         o.owner# NOT IN -- Not an Oracle-Supplied user",
      "            (SELECT user# FROM sys.user$",
      "             WHERE type#=1 AND bitand(spare1, 256)= 256) AND",
      "         o.obj# IN  -- A dependent of an Oracle-Maintained type",
      "            (SELECT d.d_obj#  ",
      "             FROM DEPOBJ d",
      "             START WITH d.p_obj# IN -- Oracle-Maintained types",
      "                (SELECT obj# from sys.obj$ ",
      "                 WHERE type#=13 AND ",
      "                       owner# IN -- an Oracle-Supplied user ",
      "                           (SELECT user# FROM sys.user$",
      "                            WHERE type#=1 AND ",
      "                            bitand(spare1, 256)= 256))             ",
      "             CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#);",
      "  -- Found a dependent table",
      "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "  RETURN;",
      "  ",
      " ELSE -- Perform preupgrade check",
      "  WITH DEPOBJ AS",
      "        (SELECT DO.OBJ#, D.D_OBJ#,D.P_OBJ#  FROM SYS.DEPENDENCY$ D, SYS.OBJ$ DO",
      "        WHERE DO.OBJ# = D.D_OBJ#",
      "        AND DO.TYPE# IN (2,13)",
      "        )",
      "  SELECT NULL into t_null",
      "  FROM sys.obj$",
      "  WHERE type# = 2",
      "    AND owner# NOT IN ",
      "       (SELECT schema# FROM sys.registry$ WHERE namespace = 'SERVER'",
      "        UNION",
      "        SELECT schema# FROM sys.registry$schemas WHERE namespace = 'SERVER'",
      "        UNION",
      "        SELECT user# FROM user$ WHERE type#=1 AND bitand(spare1,256)=256)",
      "    AND obj# IN",
      "        (SELECT d.obj# FROM DEPOBJ d",
      "         START WITH d.p_obj# IN -- Oracle-Maintained types",
      "           (SELECT obj# from sys.obj$ ",
      "            WHERE type#=13  ",
      "              AND owner# IN",
      "                 (SELECT schema# FROM sys.registry$ ",
      "                  WHERE namespace = 'SERVER'",
      "                  UNION",
      "                  SELECT schema# FROM sys.registry$schemas ",
      "                  WHERE namespace = 'SERVER'",
      "                  UNION",
      "                  SELECT user# FROM sys.user$",
      "                  WHERE type#=1 AND bitand(spare1,256)=256))",
      "         CONNECT BY NOCYCLE PRIOR d.d_obj# = d.p_obj#)",
      "    AND rownum <=1;",
      "  -- Found a dependent table",
      "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "  RETURN; ",
      " END IF;", 
      "EXCEPTION",
      "  WHEN NO_DATA_FOUND THEN ", 
      "     -- No rows found, so no dependent tables",
      "     DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "     RETURN;",
      "  WHEN OTHERS THEN",
      "    DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
      "    RETURN;  ",
      "END;", "/");

    // Any match prints the DB_VERSION_4_DOTS text, and an empty result raises NO_DATA_FOUND, which
    // prints SUCCESS. The first branch has no rownum limit, so two or more matching columns raise
    // TOO_MANY_ROWS. The OTHERS handler turns that, like any other error, into the same
    // DB_VERSION_4_DOTS line.
    return Action.newPlSqlAction(checkCode);
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
    // Without run, the action text is only the script path under the JOB_TMP_DIRECTORY token. With
    // run, the path comes from engine.getPathToFixUpScript and the @@ prefix makes SQL*Plus
    // execute that script. Either way the text is wrapped as a PL/SQL action.
    String utluptabdata = "<JOB_TMP_DIRECTORY>/utluptabdata.sql";
    if (run) {
      utluptabdata = "@@" + engine.getPathToFixUpScript("utluptabdata.sql");
    }
    return Action.newPlSqlAction(utluptabdata);
  }
}
