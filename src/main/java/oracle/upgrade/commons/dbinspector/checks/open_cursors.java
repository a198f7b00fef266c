/*
 * Fails when APEX is registered and open_cursors is below C_MIN_OPEN_CURSORS, and raises the
 * parameter in the upgrade pfile as its fix. The value comes from the pfile's DURING_UPGRADE scope
 * when set there, else from v$parameter, so a pending pfile value wins over the running instance.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = false, lastModified = "01/07/19")
public class open_cursors extends Check {
    public open_cursors(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible      = true;
        this.fixable            = true;
        this.minIncVersion      = "NONE";
        this.maxExcVersion      = "NONE";
        this.removedInRelease   = "18";
        this.stage              = Stage.PRECHECKS;
        this.severity           = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        List<String> tmp = sql.quickSQL(conName, "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
        // Without an APEX SERVER row, the parameter is not examined.
        if (tmp.size() == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        String openCursorsStr = engine.getParamFromPFile("open_cursors", PFileScope.DURING_UPGRADE);
        int openCursors;
        if (openCursorsStr != null) {
            // Quotes are stripped so that a pfile value written as '300' parses.
            openCursors = Integer.parseInt(openCursorsStr.replace("'", ""));
        } else {
            openCursors = Integer.parseInt(sql.quickSQL(conName, "select value from v$parameter where name='open_cursors';").get(0));
        }

        // Example: with a minimum of 150 and 300 cursors the result is SUCCESS; with 100 it is the
        // minimum, the database version and 100, joined by #.
        if (openCursors >= Integer.parseInt(engine.val("C_MIN_OPEN_CURSORS"))) {
            return Action.newJavaResult("SUCCESS");
        } else {
            String result = engine.val("C_MIN_OPEN_CURSORS") + "#" + engine.val("DB_VERSION_4_DOTS")
                + "#" + Integer.toString(openCursors);
            return Action.newJavaResult(result);
        }
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        // The pfile changes only when run is set; either way a Java fix action is returned.
        if (run) {
            engine.fixUpPfile("open_cursors", engine.val("C_MIN_OPEN_CURSORS"), PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        }
        return Action.newJavaFix();
    }
}
