/*
 * Pre-upgrade warning that counts rows in two XDB application-principal tables. It reports when
 * rows beyond the single seeded AUTHENTICATED record exist.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact       = "pnorberg",
        fixable       = false,
        lastModified  = "07/24/18"
)
/*
 * Warns when user-added records exist in xdb.app_users_and_roles or xdb.app_role_membership.
 */
public class appl_principal extends Check
{

	public appl_principal(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible=true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "19.1";
        introducedInRelease = "19";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
	}//appl_principal


	@Override
	public Action checkCode(String oh, String conName) {
        // Any error in either count is swallowed, and a table that cannot be read leaves its count
        // at 0. If the first query fails, the second never runs. SUCCESS needs at most one
        // user/role row and no membership rows: counts 1 and 0 pass, while 2 and 0, or 1 and 1,
        // print C_ORACLE_VERSION_REPORT.
        String checkCode = engine.assemble(
            "DECLARE",
	        "  t_count_ur NUMBER := 0;",
	        "  t_count_rm NUMBER := 0;",
	        "  status  NUMBER;",
	        "BEGIN",
            "  BEGIN",
            "    EXECUTE IMMEDIATE",
            "     'SELECT COUNT(*) FROM XDB.APP_USERS_AND_ROLES' INTO t_count_ur;",
            "    EXECUTE IMMEDIATE",
            "     'SELECT COUNT(*) FROM XDB.APP_ROLE_MEMBERSHIP' INTO t_count_rm;",
            "  EXCEPTION",
            "    WHEN OTHERS THEN NULL;",
            "  END;",
            "",
            "  -- Ignore the AUTHENTICATED record inserted at table creation.",
            "  -- Check for records the user may have added.",
            "  IF ((t_count_ur < 2) and (t_count_rm = 0)) THEN",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
            "  END IF;",
            "END;",
            "/"
    	);
        return Action.newPlSqlAction(checkCode);

	}//checkCode


}//appl_principal
