/*
 * Compares the installed APEX version from sys.registry$ with the target APEX version and warns
 * when the installed one is older.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact       = "tkeller",
        fixable       = false,
        lastModified  = "12/07/18"
)
public class apex_manual_upgrade extends Check
{

	public apex_manual_upgrade(ChecksEngine engine) {
		super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity  = Severity.WARNING;
	}//apex_manual_upgrade


	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
        // An empty result means APEX has no SERVER registry row, which counts as success;
        // otherwise only the first row is used.
        List<String> tmp = sql.quickSQL(conName, "SELECT version FROM sys.registry$ WHERE cid = 'APEX' and namespace='SERVER';");
        if( tmp.size() == 0 ) return Action.newJavaResult("SUCCESS");
        String db_full_apex_version = tmp.get(0);
		// The target comes from the C_APEX_VERSION_4_DOTS key that ReleaseConstants fills per
		// target major release, for example 18.2.0.00.12 for 19 or 20, or empty for an unlisted
		// release.
		String high_version_apex = engine.val("C_APEX_VERSION_4_DOTS");
        // If APEX ver is < hard-coded APEX ver =>  APEX is not up to date, warn user
        if (Utilities.cmpVersions(db_full_apex_version, high_version_apex) < 0) {
			// The finding is "installed#target", for example 5.1.4.00.08#18.2.0.00.12 when the
			// installed release compares lower.
			return Action.newJavaResult(db_full_apex_version + "#" + high_version_apex);
        }
		return Action.newJavaResult("SUCCESS");
	}//checkCode

}//apex_manual_upgrade
