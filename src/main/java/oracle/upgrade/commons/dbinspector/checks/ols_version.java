/*
 * Warns when a loaded OLS component's registry version differs from CATPROC's and is not among the
 * upgradable versions. It queries the database directly and returns a SUCCESS or FAILURE Java
 * result, with no fix and no version bounds.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "10/10/18")
public class ols_version extends Check {
    public ols_version(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible  = true;
        this.fixable        = false;
        this.minIncVersion  = "NONE";
        this.maxExcVersion  = "NONE";
        this.stage          = Stage.PRECHECKS;
        this.severity       = Severity.WARNING;
    }
    
    @Override
    public Action checkCode(String oh, String conName) {
        String ols_loaded_q = "SELECT nvl(dbms_registry.is_loaded('OLS'), 0) from dual;";
        String catproc_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'CATPROC';";
        String ols_version_q = "SELECT version FROM sys.registry$ WHERE cid = 'OLS';";
        
        String ols_loaded = sql.simpleQueryNoError(conName, ols_loaded_q);
        // Any value other than "1", including null from a failed query, counts as not loaded and
        // leads to SUCCESS.
        boolean isOLSLoaded = ( ols_loaded != null && ols_loaded.equals("1") ) ? true : false;

        if ( isOLSLoaded ) {
            String catproc_version = sql.simpleQueryNoError(conName, catproc_version_q);
            String ols_version = sql.simpleQueryNoError(conName, ols_version_q);
            // A missing version on either side returns FAILURE rather than SUCCESS.
            if ( catproc_version != null && ols_version != null ) {
                String ols_version_n_dots;
                // The first two characters choose the argument: for example, "19.3.0.0.0" parses
                // as 19 and passes 0 to convert_version_to_n_dots, while "12.1.0.2.0" parses as 12
                // and passes 3.
                if (Integer.parseInt(ols_version.substring(0, 2)) >= 18)
                    ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 0);
                else
                    ols_version_n_dots = Utilities.convert_version_to_n_dots(ols_version, 3);

                if (
                    !ols_version.equals(catproc_version) &&
                    !(("," + engine.val("C_UPGRADABLE_VERSIONS") + ",").contains("," + ols_version_n_dots + ","))
                ) {
                    return Action.newJavaResult("FAILURE");
                } else {
                    return Action.newJavaResult("SUCCESS");
                }
            } else
                return Action.newJavaResult("FAILURE");
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
