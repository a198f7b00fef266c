/*
 * Emits a PL/SQL block that tests whether one version token appears as a whole entry in a
 * comma-separated list of upgradable versions. It prints a report line and then FAILURE when the
 * token is absent, and SUCCESS when it is present. The constructor marks the check as an ERROR
 * precheck for the whole run scope, not PDB-compatible, with removedInRelease 18; checkCode only
 * assembles the text and ignores its arguments.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "owner2",
        fixable = false,
        lastModified = "08/10/2018")
public class supported_version extends Check {

    public supported_version(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        removedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = Check.RunScope.ALL;
    }

    @Override
    public Action checkCode(final String oh, final String conName) {
        // Wrapping both the list and the searched value in commas makes instr match whole entries
        // only. With list a,bc and value b, instr looks for ,b, in ,a,bc, and returns 0, so a
        // substring of a longer entry never counts as supported. The debug flag is fixed to false,
        // so the trace lines do not print.
        String checkCode = engine.assemble(
                "DECLARE",
                    "    debug boolean := false ;",
                    "    result_txt varchar2(32767) ;",
                "BEGIN",
                    "    IF debug THEN",
                        "        dbms_output.put_line('in supported_version_check');",
                    "    END IF;",
                    "",
                    "    IF (instr(',C_UPGRADABLE_VERSIONS,',",
                        "              ',' || 'DB_VERSION_3_DOTS' || ',') = 0) THEN",
                    "        IF debug THEN",
                            "            dbms_output.put_line('in supported_version_check, version not supported.');",
                        "        END IF;",
                        "",
                        "        --",
                        "        --    The database version is not supported for upgrade.",
                        "        --",
                        "        DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT' || '#' || 'C_UPGRADABLE_VERSIONS'"
                                + " || '#' || 'DB_VERSION_4_DOTS');",
                        "        IF debug THEN",
                            "            dbms_output.put_line('in supported_version_check, version not supported. result_txt='"
                            + " || result_txt);",
                        "        END IF;",
                        "",
                        "        DBMS_OUTPUT.PUT_LINE('FAILURE');",
                    "    ELSE",
                        "        result_txt := '';",
                        "        DBMS_OUTPUT.PUT_LINE('SUCCESS') ;",
                        "    END IF;",
                "END;",
        "/");
        // On failure the report line joins three tokens with # and is printed before FAILURE, so
        // the two output lines always come in that order.
        return Action.newPlSqlAction(checkCode);
    }
}
