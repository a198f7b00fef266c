package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy of ORCL with -restore_on_fail whose upgrade ends with an error: the job is restored by
 * itself, the database flashed back to the restore point and opened from the source home. The job,
 * back at its first stage, cannot be restored again.
 */
class RestoreJobTest {

    @TempDir
    Path dir;

    @Test
    void failedUpgradeIsRestoredByItself() throws Exception {
        StandInRun run = new StandInRun(dir);
        run.data("ORCL", "[upgrade]", "duration = 2", "error = ORA-01722: invalid number");
        run.config(run.database("upg1", "ORCL"));
        run.start("-config", "run.cfg", "-mode", "deploy", "-restore_on_fail");
        run.await("upg> ");

        run.commandUntil("lsr", "|100 |FINISHED|");
        assertTrue(run.err().contains("Database ORCL failed in stage DBUPGRADE, restoring it"), run.err());
        String lsj = run.commandUntil("lsj", "Restore finished");
        assertTrue(lsj.contains("|SETUP|STOPPED  |FINISHED|"), lsj);
        String db = run.sql(StandInRun.SOURCE_HOME, "ORCL", "select version, status, logins from v$instance;");
        assertTrue(db.contains("12.2.0.1.0 OPEN") && db.contains("ALLOWED"), db);
        assertTrue(run.read("auto/autoupgrade.log")
                .contains("flashback database to restore point AUTOUPGRADE_221145114461854_ORCL;"));

        run.command("restore -job 100 force");
        run.command("restore all_failed");
        assertTrue(run.err().contains("Job 100 has not reached the GRP stage, it cannot be restored")
                && run.err().contains("No failed jobs to restore"), run.err());
        run.send("exit").await("[y/N]").send("y").finish();
    }
}
