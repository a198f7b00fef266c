package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An upgrade run of ORCL, which the user opened in upgrade mode from the 19 home.
 */
class UpgradeJobTest {

    @TempDir
    Path dir;

    @Test
    void upgradesADatabaseOpenInUpgradeMode() throws Exception {
        StandInRun run = new StandInRun(dir);
        Path pfile = dir.resolve("initORCL.ora");
        run.sql(StandInRun.SOURCE_HOME, "ORCL", "create pfile='" + pfile + "' from memory;", "shutdown immediate;");
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "startup upgrade pfile='" + pfile + "';")
                .contains("Database opened."));
        run.config(String.join("\n", run.database("upg1", "ORCL")));
        run.run("-config", "run.cfg", "-mode", "upgrade", "-noconsole");

        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Finished successfully: 1"), run.out());
        String log = run.jobLog("ORCL/100");
        assertTrue(log.contains("    DBUPGRADE      ") && log.contains("    POSTCHECKS     ")
                && log.contains("    POSTFIXUPS     ") && !log.contains("    PRECHECKS      "), log);
        // The pfile of the restarts: the parameters the database ran with during catctl's upgrade
        String catctl = run.read("ORCL/100/dbupgrade/during_upgrade_pfile_catctl.ora");
        assertTrue(catctl.contains("*.db_name='ORCL'"), catctl);
        assertTrue(log.contains("startup restrict pfile='" + run.logs.resolve("ORCL/100/dbupgrade/during_upgrade_pfile_catctl.ora")));
        // Copied to the target home's dbs for the time zone upgrade, and removed afterwards
        assertTrue(log.contains("Copying pfile") && !Files.exists(Paths.get(StandInRun.TARGET_HOME, "dbs", "initORCL.ora")));
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select version from v$timezone_file;").contains(" 32\n"));
        assertFalse(run.sql(StandInRun.TARGET_HOME, "ORCL", "select status from v$instance;").contains("ORA-"));
    }
}
