/*
 * Warns when any network ACL or wallet ACL privilege exists. It runs one PL/SQL block that counts
 * rows in sys.net$_acl and sys.wallet$_acl. Each count runs in its own block that drops errors and
 * leaves the count at 0. It prints SUCCESS only when both are zero, and FAILURE otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>Checks if there are any Network ACL (Access Control List) privileges defined or wallet ACLs</p>
 */
@CheckInfo(contact = "devd", fixable = false, lastModified = "08/08/18")
public class network_acl_priv extends Check {

  public network_acl_priv(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = "NONE";
    maxExcVersion = "12.1";
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    // The condition rownum <= 1 caps each count at one, so the queries test only whether a row
    // exists.
    String checkCode = engine.assemble(
        "DECLARE",
        "  net_acl_count    NUMBER := 0;",
        "  wallet_acl_count NUMBER := 0;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE 'select count(*) from sys.net$_acl where rownum <= 1'",
        "       INTO net_acl_count;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "  ",
        "  BEGIN",
        "    EXECUTE IMMEDIATE 'select count(*) from sys.wallet$_acl where rownum <= 1'",
        "       INTO wallet_acl_count;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "  ",
        "  IF (net_acl_count = 0 AND wallet_acl_count = 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  END IF;",
        "END;",
        "/"
    );
    // The output is read from the SUCCESS or FAILURE line the block prints through DBMS_OUTPUT.
    return Action.newPlSqlAction(checkCode);
  }
}
