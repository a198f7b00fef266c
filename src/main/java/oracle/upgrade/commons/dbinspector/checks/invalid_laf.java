/*
 * Checks that log_archive_format contains the %t, %s and %r markers, and fixes it by writing one
 * known format into the parameter files. If the DURING_UPGRADE parameter file already holds that
 * format in quotes, exactly as fixUpCode writes it, checkCode skips the database and emits a block
 * that just prints SUCCESS. Otherwise it emits a block that reads the live value from v$parameter.
 * fixUpCode changes the files only when run is true.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo (
        contact = "cdeveloper", fixable = true, lastModified = "01/07/19"
)
public class invalid_laf extends Check {
    // Shared Language instance; its LOG_ARC_FORMAT text is the format that both methods compare
    // against and write.
    private final Language lang = Language.getInstance();

    // Configured as a fixable PRECHECKS check at ERROR severity, with both version bounds "NONE".
    public invalid_laf (ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        this.fixable = true;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        String pFileParamValue = engine.getParamFromPFile("log_archive_format", PFileScope.DURING_UPGRADE);
        String checkCode = null;
        // Uses the same surrounding single quotes as fixUpCode, so a file that has already been
        // fixed matches with equals.
        String value = "'" + lang.entxt("LOG_ARC_FORMAT") + "'";

        // A missing entry (null) or any other text, including the same format without quotes,
        // falls through to the database check.
        if (pFileParamValue != null && pFileParamValue.equals(value)) {
            checkCode = checkCode = engine.assemble(
                    "DECLARE",
                    "BEGIN",
                    "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "END;",
                    "/");
        }
        else {
            // If the lookup fails, both variables stay NULL, the IF is not true, and SUCCESS is
            // printed. A problem is reported only for a user-set value that lacks any of %t, %s or
            // %r in any case. The current format is appended after the '#'.
            checkCode = engine.assemble(
                    "DECLARE",
                    "  laf_format   VARCHAR2(4000);",
                    "  tmp_varchar1 VARCHAR2(512);",
                    "  t_null       CHAR(1);",
                    "  status       NUMBER := 0;",
                    "BEGIN",
                    "",
                    "   --",
                    "   -- invalid log_archive_format check",
                    "   --",
                    "   -- for 9.x, RDBMS set a default value which did not include %r,",
                    "   -- which is required by 11.2.",
                    "   -- Grab the format string, and if its defaulted or not,",
                    "   -- Only report an error if its NOT defaulted (user set) and it is",
                    "   -- missing the %r.",
                    "   --",
                    "   BEGIN",
                    "     EXECUTE IMMEDIATE",
                    "        'SELECT value, isdefault FROM v$parameter WHERE name = ''log_archive_format'''",
                    "     INTO laf_format, tmp_varchar1;",
                    "   EXCEPTION WHEN OTHERS THEN NULL;",
                    "   END;",
                    "",
                    "   IF (tmp_varchar1 = 'FALSE') AND",
                    "      ((instr (LOWER(laf_format), '%t') = 0) OR",
                    "       (instr (LOWER(laf_format), '%s') = 0) OR",
                    "       (instr (LOWER(laf_format), '%r') = 0)) THEN",
                    "     --",
                    "     -- no %[r|R] and we are not defaulted by the system - we have to report something...",
                    "     --",
                    "     status := 1;",
                    "   END IF;",
                    "",
                    "  IF (status = 0) THEN",
                    "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                    "  ELSE",
                    "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT#'||laf_format);",
                    "  END IF;",
                    "END;",
                    "/");
        }
        // Both branches yield PL/SQL, so the outcome is always read from the block's printed
        // output.
        return Action.newPlSqlAction(checkCode);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        String parameter = "log_archive_format";
        String value = null;
        // With run false, nothing is written and only the Java fix action is returned.
        if (run) {
            value = "'" + lang.entxt("LOG_ARC_FORMAT") + "'";
            // The value is added or updated in both the DURING_UPGRADE and AFTER_UPGRADE files, so
            // the format also holds once the upgrade is done.
            engine.fixUpPfile(parameter,value, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile(parameter,value, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
