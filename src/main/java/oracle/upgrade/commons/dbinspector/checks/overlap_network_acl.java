package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
Checks if there are overlapping network ACLs.
*/
@CheckInfo(contact = "tlee", fixable = false, lastModified = "12/07/18")
public class overlap_network_acl extends Check {
    public overlap_network_acl(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable       = false;
        this.minIncVersion = "11.1.0.7";
        this.maxExcVersion = "12.1.0.0";
        this.stage         = Stage.PRECHECKS;
        this.severity      = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The four OR-ed tests catch any intersection of [lower, upper] ranges, and the NOT clause
        // drops identical ranges, including a row paired with itself. Example: 80–90 against
        // 85–100 matches because 85 lies inside 80–90, while 80–90 against 80–90 does not. With no
        // match, SELECT INTO raises no_data_found, which the handler swallows, leaving the flag at
        // 0.
        String checkCode = engine.assemble(
            "DECLARE",
            "  overlap_acl_exists NUMBER := 0;",
            "BEGIN",
            "  BEGIN",
            "    EXECUTE IMMEDIATE",
            "      'select 1 from dual where exists",
            "      (select * from sys.net$_acl n1, sys.net$_acl n2",
            "        where n1.host = n2.host and",
            "        not (n1.lower_port = n2.lower_port and n2.upper_port = n1.upper_port) and",
            "        ((n1.lower_port <= n2.lower_port and n2.lower_port <= n1.upper_port) or",
            "         (n1.lower_port <= n2.upper_port and n2.upper_port <= n1.upper_port) or",
            "         (n2.lower_port <= n1.lower_port and n1.lower_port <= n2.upper_port) or",
            "         (n2.lower_port <= n1.upper_port and n1.upper_port <= n2.upper_port)))'",
            "      INTO overlap_acl_exists;",
            "  EXCEPTION",
            "    WHEN OTHERS THEN NULL;",
            "  END;",
            "  ",
            "  IF (overlap_acl_exists = 0)",
            "  THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
            "  END IF;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
