/*
 * Reports hidden initialization parameters, meaning names starting with an underscore, that
 * v$parameter lists with ismodified other than MODIFIED. A parameter is reported only if it is
 * also set in the upgrade-time parameter file and is not obsoleted. checkCode builds these names
 * into a comma list and usually returns that list, or SUCCESS, as a Java result. Only when
 * _allow_compatibility_adv_w_grp or _rac_dbtype_reset is in the list does it return a PL/SQL block
 * instead. That block removes those two names while IS_DG_ROLLING_UPGRADE is TRUE and prints what
 * remains.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "ADEVELOPER",
        fixable = false,
        lastModified = "05/14/17"
)
public class hidden_params extends Check {

    /**
     * Sets the inherited check settings: PRECHECKS stage, RECOMMEND severity, both version bounds
     * "NONE", not fixable, with the PDB and serial-fixup flags on.
     */
    public hidden_params(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
        serialFixUp = true;

    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        boolean isCheckPresent = false;
        boolean hasRacParameter = false;
        // The escaped LIKE pattern matches only names whose first character is a literal
        // underscore; without ESCAPE, the underscore would match any single character.
        String query ="SELECT name FROM sys.v$parameter WHERE name LIKE '\\_%' ESCAPE '\\'  AND name <> '_oracle_script'  AND ismodified != 'MODIFIED';";
        List<String> hidden_params_cursor = sql.quickSQL(conName, query) ;
        String aux = "SUCCESS";

        if (hidden_params_cursor.size() > 0) {
            StringBuilder result = new StringBuilder();
            for (String parameter : hidden_params_cursor) {
                // A name is kept only when the engine does not treat it as obsoleted and the
                // DURING_UPGRADE parameter file holds a value for it. Any other names the query
                // returned are dropped.
                if (!engine.parameterIsObsoleted(parameter) && engine.getParamFromPFile(parameter, PFileScope.DURING_UPGRADE) != null) {
                    isCheckPresent=true;
                    result.append(parameter).append(",");

                    if (parameter.equalsIgnoreCase("_allow_compatibility_adv_w_grp") ||
                            parameter.equalsIgnoreCase("_rac_dbtype_reset")) {
                        // once we find these 2 parameters we can not stop since other hidden parameters can follow
                        hasRacParameter = true;
                    }
                }
            }
            if (isCheckPresent) {
                // Drops the trailing comma, so "_a,_b," becomes "_a,_b". When nothing was kept,
                // aux stays "SUCCESS".
                aux = result.deleteCharAt(result.length() - 1).toString();
            }
        }

        // hasRacParameter is set only where isCheckPresent is also set, so the PL/SQL path always
        // gets a real list rather than SUCCESS.
        if (!hasRacParameter) {
            return Action.newJavaResult(aux);
        }

        // The list is wrapped in commas so each name matches as ",name,", and a removal leaves one
        // comma behind. For ",_a,_rac_dbtype_reset," idx is 4, so ",_a" joined with the tail from
        // position 22 gives ",_a,", and substr(2, length-2) then prints "_a". A lone "," prints
        // SUCCESS.
        String checkCode = engine.assemble("DECLARE",
                "  hidden_params       varchar2(32767):= '," + aux + ",';",
                "  in_rolling_upgrade  varchar2(10) ;",
                "  idx                 number;",
                "",
                "  invalid_userenv EXCEPTION;",
                "  PRAGMA EXCEPTION_INIT(invalid_userenv, -2003);",
                "",
                "BEGIN",
                "  EXECUTE IMMEDIATE 'SELECT sys_context(''userenv'',''IS_DG_ROLLING_UPGRADE'') FROM DUAL'",
                "       INTO in_rolling_upgrade;",
                "",
                "  IF in_rolling_upgrade = 'TRUE' THEN",
                "       idx := instr(hidden_params, ',_allow_compatibility_adv_w_grp,') ; ",
                "       IF (idx>0) THEN",
                "         hidden_params := substr(hidden_params, 1, idx-1) ||",
                "                          substr(hidden_params, idx+length(',_allow_compatibility_adv_w_grp,')-1);",
                "       END IF;",
                "",
                "       idx := instr(hidden_params, ',_rac_dbtype_reset,') ; ",
                "       IF (idx>0) THEN",
                "         hidden_params := substr(hidden_params, 1, idx-1) ||",
                "                          substr(hidden_params, idx+length(',_rac_dbtype_reset,')-1);",
                "       END IF;",
                "  END IF;",
                "",
                "  IF (hidden_params = ',') THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  ELSE",
                "    DBMS_OUTPUT.PUT_LINE(substr(hidden_params, 2, length(hidden_params)-2));",
                "  END IF;",
                "EXCEPTION",
                "  WHEN NO_DATA_FOUND OR INVALID_USERENV THEN",
                "    -- pre 12.1.0.1 versions of Oracle do not have IS_DG_ROLLING_UPGRADE",
                "    DBMS_OUTPUT.PUT_LINE(substr(hidden_params, 2, length(hidden_params)-2));",
                "END;",
                "/");

        return Action.newPlSqlAction(checkCode);
    }
}
