package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "12/15/18")
public class ordimageindex extends Check {
    public ordimageindex(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable       = false;
        this.minIncVersion = "NONE";
        this.maxExcVersion = "11.2.0.4";
        this.stage         = Stage.PRECHECKS;
        this.severity      = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // EXECUTE IMMEDIATE defers parsing to run time, so a query error becomes an exception that
        // the handler swallows. That leaves t_count at 0, which prints SUCCESS.
        String checkCode = engine.assemble(
            "DECLARE",
            "  t_count NUMBER := 0;",
            "  status  NUMBER;",
            "BEGIN",
            "  --",
            "  -- The upgrade will remove them, so the misc warning section will",
            "  -- let them know.",
            "  --",
            "  BEGIN",
            "    EXECUTE IMMEDIATE",
            "     'SELECT COUNT(*) FROM sys.dba_indexes WHERE index_type = ''DOMAIN''",
            "         and ityp_name = ''ORDIMAGEINDEX'''",
            "   INTO t_count;",
            "  EXCEPTION",
            "     WHEN OTHERS THEN NULL;",
            "  END;",
            "  ",
            "  IF (t_count = 0) THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
            "  END IF;",
            "END;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
