/*
 * Runs the Oratab step on a temporary five-line oratab for database ORCL and checks that exactly
 * one line changes. Traced line by line: the commented line, ORCL2 and the ORCL line with home
 * /u01/db122_old stay; the lowercase orcl line with source home /u01/db122 gets target home
 * /u01/db19, keeping its Y flag and trailing comment; the later ORCL line with the source home
 * stays, since only the first match moves. A missing oratab is a no-op.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OratabTest {

    @TempDir
    Path dir;

    @Test
    void movesTheFirstEntryOfTheDatabaseToTheTargetHome() throws Exception {
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("postupgrade.log").create();
        UpgradeConfig uc = new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", DeployMode.DEPLOY)
                .sourceHome("/u01/db122").targetHome("/u01/db19").build();
        Path oratab = Files.write(dir.resolve("oratab"), Arrays.asList("# ORCL:/u01/db122:N",
                "ORCL2:/u01/db122:N", "ORCL:/u01/db122_old:N", "orcl:/u01/db122:Y # added by the installer",
                "ORCL:/u01/db122:N"));

        // The oratab path is passed in, so the step edits this temporary file.
        new Oratab(oratab, uc, logger).executeStep();

        List<String> expected = Arrays.asList("# ORCL:/u01/db122:N", "ORCL2:/u01/db122:N", "ORCL:/u01/db122_old:N",
                "orcl:/u01/db19:Y # added by the installer", "ORCL:/u01/db122:N");
        assertEquals(expected, Files.readAllLines(oratab));
        // No oratab on the machine: nothing to do, and no failure
        new Oratab(dir.resolve("none"), uc, logger).executeStep();
        // The step must not create a file at a path that did not exist.
        assertFalse(Files.exists(dir.resolve("none")));
    }
}
