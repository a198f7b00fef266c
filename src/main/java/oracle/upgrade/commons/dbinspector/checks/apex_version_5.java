/*
 * Informational check, applied from 12.2 and dropped from 18. It runs PL/SQL that reads the APEX
 * version from DBA_REGISTRY and reports installs in the 5.0.1, 5.0.2 or 5.0.3 patch sets.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact       = "rlindqvist",
        fixable       = false,
        lastModified  = "12/07/18"
)
/**
 * Reports an installed APEX release 5.0.1, 5.0.2 or 5.0.3.
 *
 */

public class apex_version_5 extends Check
{
	public apex_version_5(ChecksEngine engine) {
		super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "12.2";
        removedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity  = Severity.INFO;
	}//apex_version_5 


    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        // Only no_data_found is caught, so a missing APEX row becomes an empty string, which
        // Oracle treats as NULL and which matches none of the LIKE patterns; other errors leave
        // the block. A match prints version#C_ORACLE_VERSION_REPORT, for example
        // 5.0.2.00.07#C_ORACLE_VERSION_REPORT. SUCCESS is printed afterwards in every case, so
        // both lines appear on a match.
        String checkCode = engine.assemble(
            "DECLARE",
            "        apex_version VARCHAR2(30);",
            "BEGIN",
            "        BEGIN",
            "                EXECUTE IMMEDIATE 'SELECT VERSION FROM DBA_REGISTRY ",
            "                                                   WHERE COMP_ID=''APEX'''",
            "                INTO apex_version;",
            "                EXCEPTION WHEN no_data_found THEN",
            "                        apex_version := '';",
            "        END;",
            "        IF (apex_version LIKE '5.0.1%' OR apex_version LIKE '5.0.2%'",
            "                OR apex_version LIKE '5.0.3%') THEN",
            "                DBMS_OUTPUT.PUT_LINE(apex_version || '#' || 'C_ORACLE_VERSION_REPORT');",
            "        END IF;",
            "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "END;",
            "/"
        );
        return Action.newPlSqlAction(checkCode);
    }//checkCode

}//apex_version_5
