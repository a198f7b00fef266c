/*
 * Pre-upgrade warning check that reads db_block_size from v$parameter and prints the value when it
 * is below 8192 bytes, or SUCCESS otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "devd",
    fixable = false,
    lastModified = "12/07/18"
  )
public class db_block_size extends Check {
  public db_block_size(ChecksEngine engine) {
    super(engine);
    PDBCompatible           = true;
    fixable                 = false;
    minIncVersion           = "NONE";
    maxExcVersion           = "NONE";
	removedInRelease        = "18";
    stage                   = Stage.PRECHECKS;
    severity                = Severity.WARNING;
  }

  public Action checkCode(String oh, String conName) throws SQLException {
    // The value is read as text into a V$PARAMETER.VALUE%TYPE variable and converted with
    // TO_NUMBER only for the comparison. So a block size of 4096 prints "4096", while 8192 or
    // 16384 prints SUCCESS. The inner block catches NO_DATA_FOUND so that a missing row does not
    // end the whole block with an error.
    String checkCode = engine.assemble(
      "DECLARE",
      "    blocksize       V$PARAMETER.VALUE%TYPE;",
      "BEGIN",
      "    BEGIN",
      "      EXECUTE IMMEDIATE 'select value from v$parameter",
      "                         where name = ''db_block_size'''",
      "      INTO blocksize;",
      "     EXCEPTION WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    END;",
      "",
      "    IF TO_NUMBER(blocksize) < 8192 THEN",
      "      DBMS_OUTPUT.PUT_LINE(blocksize);",
      "    ELSE",
      "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    END IF;",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }
}
