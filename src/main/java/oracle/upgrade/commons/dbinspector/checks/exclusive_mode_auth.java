/*
 * Pre-upgrade warning check for accounts that hold only a 10G password version while the allowed
 * logon version is low. checkCode first resolves that version in Java through
 * exclusiveAuthChkHelper. The helper reads sqlnet.ora from the TNS admin directory, then from the
 * source home's network/admin, and otherwise falls back on a value chosen from oraVer. Only the
 * values 8 to 11 lead to a PL/SQL block; anything else returns SUCCESS without querying the
 * database.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_d", lastModified = "05/14/17", fixable = false)
public class exclusive_mode_auth extends Check {

    /**
     * Field initializers run after super(engine) returns, so this reads engine once the superclass
     * constructor has run; both version fallbacks below depend on this value.
     */
    private String oraVer = this.engine.val("DB_VERSION_4_DOTS");

    public exclusive_mode_auth(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "12.2.0.1";
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName) throws IOException {
        String sqlnetvalue = exclusiveAuthChkHelper();
        // A value such as 12, or a quoted string taken from the file, stops here. The same four
        // values are tested again in the PL/SQL IF, so the two lists must change together.
        if (!Arrays.asList("8", "9", "10", "11").contains(sqlnetvalue)) return Action.newJavaResult("SUCCESS");
        // sqlnetvalue is spliced into a PL/SQL string literal; because of the list test above,
        // only one of the four numeric strings can ever be embedded. The DBA_USERS match relies on
        // the trailing spaces in '10G ' and '10G HTTP ', and ANONYMOUS is excluded.
        String checkCode = engine.assemble(
                "DECLARE",
                "  sqlnetvalue VARCHAR2(20):= '" + sqlnetvalue + "';",
                "  only_10g_password_ver_present number;",
                "BEGIN",
                "  --",
                "  -- Check if any account has only a 10G password version.",
                "  --",
                "  select count(*) into only_10g_password_ver_present",
                "    from sys.dual                          ",
                "   where exists ",
                "     (select 1",
                "        from DBA_USERS",
                "       where (PASSWORD_VERSIONS = '10G '",
                "          or  PASSWORD_VERSIONS = '10G HTTP ')",
                "         and (USERNAME <> 'ANONYMOUS'));",
                "  ",
                "  if ((sqlnetvalue = '8' or sqlnetvalue = '9' or",
                "       sqlnetvalue = '10' or sqlnetvalue = '11')",
                "      and only_10g_password_ver_present > 0) then",
                "    -- throw error",
                "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
                "  else",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  end if;",
                "END;",
                "/"
        );
        return Action.newPlSqlAction(checkCode);
    }

    /*
     * Helper method that gets allowed logon version either from conventional files (sqlnet.ora) in defined locations
     *  or if file is not present, then use default logon version for each release
     * @throws IOException
     */
    private String exclusiveAuthChkHelper() throws IOException {
        String targetFile = "sqlnet.ora";
        String tnsAdmin = uc.getSourceTnsAdminDir();
        File tns;
        if (tnsAdmin != null) {
            tns = new File(tnsAdmin + File.separator + targetFile);
            if (tns.exists()) {
                return getlogonVersionServer(tns);
            }
        }
        String tndAdminDefault = uc.getSourceHome() + File.separator + "network" + File.separator + "admin"
                + File.separator + targetFile;
        tns = new File(tndAdminDefault);
        if (tns.exists()) {
            return getlogonVersionServer(tns);
        }
        //Read version and return value corresponding to rls version.
        String defaultValue = "default";
        if (oraVer.startsWith("11.2")) {
            defaultValue = "8";
        } else if (oraVer.startsWith("12.1")) {
            defaultValue = "11";
        } else if (oraVer.startsWith("12.2")) {
            defaultValue = "12";
        } else{
            defaultValue = "12";
        }
        return defaultValue;
    }

    /**
     * private helper method that can parse sqlnet file and pull either default value or value from file
     * @param sqlnet - sqlnet.ora file
     * @return the allowed logon version
     * @throws IOException
     */
    private String getlogonVersionServer(File sqlnet) throws IOException {
        String result = "default";
        // Group 4 captures the value, either a single-quoted string or the characters up to
        // whitespace or '#'. The lookahead rejects lines that start with '#', and the optional
        // SQLNET. prefix and _SERVER suffix let both spellings match regardless of case. Example:
        // "SQLNET.ALLOWED_LOGON_VERSION_SERVER = 11" yields 11.
        String regex = "^(?!#)(SQLNET\\.)?(ALLOWED_LOGON_VERSION(_SERVER)?)\\s*=\\s*('.*'|[^#\\s]*)#*";
        Pattern logpattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(sqlnet));
            String line;
            // Every line is scanned and each match overwrites result, so the last matching line in
            // the file wins.
            while ((line = br.readLine()) != null) {
                Matcher m = logpattern.matcher(line);
                if (m.find()) {
                    result = m.group(4);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // The reader is closed in finally even when readLine fails; IOExceptions from reading
            // or closing propagate to checkCode.
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                throw e;
            }
        }
        if (result.equals("default")) {
            //Read version and return value corresponding to rls version.
            if (oraVer.startsWith("11.2")) {
                result = "8";
            } else if (oraVer.startsWith("12.1")) {
                result = "11";
            } else if (oraVer.startsWith("12.2")) {
                result = "12";
            } else{
                result = "12";
            }
        }
        return result;
    }
}
