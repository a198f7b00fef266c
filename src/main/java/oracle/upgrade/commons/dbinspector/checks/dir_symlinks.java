/*
 * Post-upgrade warning check about database directory objects, returning one PL/SQL block as an
 * action. When the version texts match, the block asks dbms_utility.directory_has_symlink about
 * each non-Oracle directory and prints dir_symlinks or SUCCESS. Otherwise it prints SUCCESS, or a
 * count and list of user directories, without testing them for links. The constructor marks the
 * check PDB compatible and not fixable.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact="jdoe", fixable=false, lastModified = "07/24/18")
public class dir_symlinks extends Check {

  public dir_symlinks(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = false;
    minIncVersion   = "NONE";
    maxExcVersion   = "19";
    introducedInRelease = "18.4";
    stage           = Stage.POSTCHECKS;
    severity        = Check.Severity.WARNING;
  }

  /**
   * In the link-testing branch, symlink_exists starts at 0 and is bound IN OUT as :exists, so it
   * stays 0, and SUCCESS is printed, unless some directory reports 1. The q'[...]' quoting lets
   * the inner block hold its quoted names without doubling each quote. In the listing branch,
   * names arrive in directory_name order and each gets ", " appended. The substr then drops the
   * last two characters: "A, B, " has length 6, and substr(...,1,4) gives "A, B". With no rows,
   * dircnt stays 0 and SUCCESS is printed.
   */
  @Override
  public Action checkCode(String oh, String conName) {
    // When the version placeholders match, the block runs the post-upgrade test dynamically so it
    // still compiles where dba_objects lacks oracle_maintained. That inner block stops at the
    // first linked directory and returns 1 through the IN OUT bind. Otherwise it lists the
    // non-excluded directories by name as "count#list", e.g. A and B give "2#A, B". The
    // post-upgrade branch excludes three more names (PREUPGRADE_DIR, SDO_DIR_ADMIN, SDO_DIR_WORK)
    // and also requires oracle_maintained = 'N'. If dirlist would exceed 4000 characters,
    // VALUE_ERROR prints the count and the names collected so far, tagged as
    // incomplete.
    String checkCode = engine.assemble( 
      "declare",
      "  symlink_exists NUMBER :=0;",
      "  dircnt         NUMBER :=0;",
      "  dirlist        VARCHAR2(4000) := '';",
      "BEGIN",
      "  IF 'DB_VERSION_4_DOTS' = 'C_ORACLE_HIGH_VERSION_4_DOTS' THEN",
      "     -- Perform post-upgrade check with dbms_utility",
      "     -- Use execute immediate for pre-12c releases (no oracle_maintained)",
      "     EXECUTE IMMEDIATE",
      "    q'[DECLARE",
      "         link_exists NUMBER;",
      "       BEGIN ",
      "         FOR dir IN (SELECT directory_name ",
      "                   FROM dba_directories d, dba_objects o",
      "                   WHERE o.oracle_maintained = 'N' ",
      "                   AND o.object_name = d.directory_name",
      "                   AND o.object_type = 'DIRECTORY'",
      "                   AND directory_name NOT IN  ",
      "                   -- exclude Oracle directories that may not be tagged OM",
      "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
      "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
      "                        'ORACLE_BASE','ORACLE_HOME',",
      "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
      "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
      "                        'PREUPGRADE_DIR','SDO_DIR_ADMIN','SDO_DIR_WORK',",
      "",
      "                        'XMLDIR','XSDDIR')) LOOP",
      "          SELECT sys.dbms_utility.directory_has_symlink(dir.directory_name) ",
      "          INTO link_exists FROM sys.dual;",
      "          IF link_exists = 1 THEN ",
      "             :exists := 1;",
      "             EXIT;",
      "           END IF;",
      "         END LOOP;",
      "   ",
      "        END;]' USING IN OUT symlink_exists;",
      "      IF symlink_exists = 1 THEN",
      "         dbms_output.put_line('dir_symlinks'); -- a directory with symlinks was found",
      "      ELSE",
      "         dbms_output.put_line('SUCCESS'); -- no directories with symlinks found",
      "      END IF;",
      "  ELSE",
      "     -- Perform pre-upgrade check without dbms_utility",
      "     FOR dir IN (SELECT directory_name FROM dba_directories",
      "                 WHERE directory_name NOT IN  -- exclude Oracle directories",
      "                       ('DATA_PUMP_DIR','JAVA$JOX$CUJS$DIRECTORY$',",
      "                        'OPATCH_INST_DIR','OPATCH_LOG_DIR','OPATCH_SCRIPT_DIR',",
      "                        'ORACLE_BASE','ORACLE_HOME',",
      "                        'ORACLE_OCM_CONFIG_DIR','ORACLE_OCM_CONFIG_DIR2',",
      "                        'ORA_DBMS_FCP_ADMINDIR','ORA_DBMS_FCP_LOGDIR',",
      "                        'XMLDIR','XSDDIR')",
      "                   ORDER BY directory_name) LOOP",
      "        dircnt:=dircnt+1;",
      "        dirlist := dirlist || dir.directory_name || ', ';",
      "     END LOOP;",
      " ",
      "     IF dircnt = 0 THEN  -- no USER directories",
      "        dbms_output.put_line('SUCCESS');",
      "     ELSE",
      "        dirlist := substr(dirlist,1,length(dirlist) - 2);  -- remove last comma",
      "        dbms_output.put_line(dircnt||'#'||dirlist);",
      "     END IF;",
      "  END IF;",
      "EXCEPTION",
      "     WHEN VALUE_ERROR THEN -- filled up dirlist string, so just show what is there",
      "                dbms_output.put_line(dircnt||'#'||substr(dirlist,1,length(dirlist)-2)||' (incomplete list)');", 
      "END;", "/");

    // The oh and conName arguments are not read, and the action carries only the assembled text.
    return Action.newPlSqlAction(checkCode);
  }
}
