package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Pre-upgrade warning that counts directory objects with symbolic links, using dbms_utility where
 * that function exists.
 */
@CheckInfo(contact="jdoe", fixable=false, lastModified = "07/24/18")
public class dir_symlinks_exist extends Check {

  public dir_symlinks_exist(ChecksEngine engine) {
    super(engine);
    PDBCompatible   = true;
    fixable         = false;
    minIncVersion   = "NONE";
    maxExcVersion   = "19";
    introducedInRelease = "18.4";
    stage           = Stage.PRECHECKS;
    severity        = Check.Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // The function is called through dynamic SQL so that its absence raises ORA-00904 at run time.
    // That error is caught as function_not_installed and reported as SUCCESS. The output is
    // "count#list." with the final ", " replaced by a period. On VALUE_ERROR the count found so far
    // is kept and the list is marked incomplete.
    String checkCode = engine.assemble( 
      "DECLARE",
      "  dircnt         PLS_INTEGER    :=0;",
      "  dirlist        VARCHAR2(4000) := '';",
      "  symlink_exists NUMBER;",
      "",
      "  function_not_installed EXCEPTION;",
      "  PRAGMA EXCEPTION_INIT(function_not_installed, -904);  ",
      "",
      "BEGIN",
      "     FOR dir IN (SELECT directory_name FROM dba_directories) LOOP",
      "        EXECUTE IMMEDIATE ",
      "           'SELECT sys.dbms_utility.directory_has_symlink(:dirname)",
      "            FROM sys.dual'         ",
      "        INTO symlink_exists USING IN dir.directory_name;",
      "        IF symlink_exists = 1 THEN",
      "           dircnt:=dircnt+1;",
      "           dirlist := dirlist || dir.directory_name || ', ';",
      "        END IF;",
      "     END LOOP;",
      "",
      "     IF dircnt = 0 THEN  -- no directories with symlinks",
      "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "     ELSE",
      "        dirlist := substr(dirlist,1,length(dirlist) - 2) || '.';  -- remove last comma",
      "        DBMS_OUTPUT.PUT_LINE(dircnt || '#' || dirlist);",
      "     END IF;",
      "", 
      "EXCEPTION", 
      "",
      "     WHEN VALUE_ERROR THEN -- filled up dirlist string, so just show what is there",
      "        DBMS_OUTPUT.PUT_LINE(dircnt || '#' || dirlist ||  ' (incomplete list)'); ",
      "",
      "     WHEN function_not_installed THEN ",
      "         -- the dbms_utility function has not been backported, so POST check will be used.", 
      "         DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "",
      "END;", "/");

    return Action.newPlSqlAction(checkCode);
  }
}
