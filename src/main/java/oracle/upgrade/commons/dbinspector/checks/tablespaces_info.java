/*
 * Reports, for information only, tablespaces whose upgrade minimum exceeds their allocation but
 * stays within what autoextend can reach. checkCode reads the list from engine.tablespaces and
 * builds a three-column table of name, allocated size and minimum required size. It returns
 * SUCCESS when no tablespace qualifies.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact = "owner3",
        fixable = false,
        lastModified = "08/08/18")
public class tablespaces_info extends Check {

    public tablespaces_info(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "NONE";
        introducedInRelease = "18";
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(final String oh, final String conName) throws Exception {
        List<Tablespace> tbs = engine.tablespaces(conName);
        int inc_by_cnt = 0;
        List<String> tbsString = new ArrayList<>();

        for (Tablespace tb : tbs) {
            // A tablespace qualifies only when a file autoextends and its minimum requirement lies
            // strictly between the allocated and the available space. Allocated 500, required 800
            // and available 2000 qualifies. A requirement equal to the available space does not.
            if (tb.isaFileHasAutoExtendOn()
                    && tb.getMinReqForUpgrade() > tb.getAllocatedToTbs()
                    && tb.getMinReqForUpgrade() < tb.getAvailable()) {
                inc_by_cnt++;
                tbsString.add(tb.getName() + "@"
                        + engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb) + "@"
                        + engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb));
            }
        }

        if (inc_by_cnt  == 0) {
            return Action.newJavaResult("SUCCESS");
        }

        // The header and each row use @ with three fields in the same order.
        String header = "Tablespace Name@Allocated@Minimum Required for Upgrade";
        String reslt = engine.serializeTable(tbsString, "@", header);
        engine.getAutoUpgLogger().info("Tablespaces table\n" + reslt);
        return Action.newJavaResult(reslt);
    }
}
