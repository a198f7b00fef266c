/*
 * Post-upgrade recommendation check with no condition: its PL/SQL block runs no query and always
 * prints FAILURE, so every run gives the same result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.dbinspector.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_g", lastModified = "08/08/18", fixable = false)
public class fixed_objects extends Check {

    public fixed_objects(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = "NONE";
        maxExcVersion = "12.1.0.2";
        removedInRelease = "18";
        stage = Stage.POSTCHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // The block has no SUCCESS branch, so the check never passes once it is executed.
        String checkCode = engine.assemble(
                "BEGIN",
                "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
                "END;",
                "/");

        return Action.newPlSqlAction(checkCode);

    }

}
