/*
 * Autoupgrade-only error check. When a restoration is configured, it fails unless v$database
 * reports ARCHIVELOG mode; otherwise it passes without querying.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact        = "AMORGAN",
        fixable        = false,
        lastModified   =  "05/13/17"
)
/**
 * Restoration MANDATES the database MUST be in archivelog generating mode
 *
 */
public class archive_mode_on extends Check
{

	public archive_mode_on(ChecksEngine engine) {
		super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope  = RunScope.AUTOUPGRADE;
        allowNextStage = true;
	}//archive_mode_on

	@Override
	public Action checkCode(String oh, String conName) throws SQLException {
        // Without restoration the log mode does not matter, so the query is skipped and the check
        // passes.
        if( !uc.isRestoration() ) return Action.newJavaResult(  "SUCCESS" );

        String sqlCode = "select log_mode from v$database;";
        List<String> log_mode = sql.quickSQL(conName,sqlCode); //this should only return 1 row...
        // An empty result or any other mode, such as NOARCHIVELOG, yields FAILURE; only the first
        // row is examined.
        if(!log_mode.isEmpty() && log_mode.get(0).equals("ARCHIVELOG")) {
			return Action.newJavaResult(  "SUCCESS" );
        }
		return Action.newJavaResult(  "FAILURE" );
	}//checkCode

}//archive_mode_on
