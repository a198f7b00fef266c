/*
 * Builds an UpgradeConfigValidator in FIXUPS mode, with a logger writing validator.log into the
 * temporary folder. It then checks the checklist path, the parsing of user action strings and the
 * SID check, none of which needs a database.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UserAction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Values of a database entry that the configuration accepts or refuses without the database.
 */
class UpgradeConfigValidatorTest {

    @TempDir
    Path dir;

    @Test
    void checklistActionsAndSid() throws Exception {
        UpgradeConfigValidator validator = new UpgradeConfigValidator(
                new UpgLoggerBuilder(dir.toString()).newAppender("validator.log").create(), DeployMode.FIXUPS);

        // No checklist, or the user's own file
        assertTrue(validator.validateCheckListFile("N/A"));
        // createFile returns the path it made, so the checklist exists when validated. The path on
        // the next line is never created and is refused.
        assertTrue(validator.validateCheckListFile(Files.createFile(dir.resolve("orcl.cfg")).toString()));
        assertFalse(validator.validateCheckListFile(dir.resolve("none.cfg").toString()));

        UserAction after = validator.validateAction("/u01/scripts/after.sh");
        assertEquals(UserAction.Type.SHELL, after.getActionType());
        assertEquals("/u01/scripts/after.sh", after.getScript());
        assertFalse(after.isCritical());
        // A trailing " Y" marks the action critical and the .sql script gives type SQL. The .sh
        // action above, with no flag, is a non-critical shell action.
        UserAction before = validator.validateAction("/u01/scripts/before.sql Y");
        assertEquals(UserAction.Type.SQL, before.getActionType());
        assertTrue(before.isCritical());
        assertTrue(validator.validateAction("N/A").isUndefined());

        // For the same home, "N/A" as SID is refused while a real SID is accepted.
        assertFalse(validator.validateOHSid("/u01/db122", "N/A", false));
        assertTrue(validator.validateOHSid("/u01/db122", "ORCL", false));
    }
}
