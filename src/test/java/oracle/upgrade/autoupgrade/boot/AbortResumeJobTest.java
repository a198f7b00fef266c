/*
 * Drives one deploy of ORCL through the console. It waits until the upgrade reports a percentage,
 * aborts job 100 and confirms, then checks the job table, the abort queue, the job log and the
 * instance state. Finally it resumes the job and lets the run end, expecting success and the
 * target version. Each console step depends on the one before it having taken effect.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy of ORCL whose upgrade is aborted at the console while the upgrade driver runs, then
 * resumed: the job goes on from DBUPGRADE, whose clock starts again, with the driver's resume
 * flag and finishes.
 */
class AbortResumeJobTest {

    @TempDir
    Path dir;

    @Test
    void abortedUpgradeIsResumedFromItsStage() throws Exception {
        StandInRun run = new StandInRun(dir);
        // The [upgrade] section gives ORCL's upgrade a duration of 12, which leaves room for the
        // abort while the driver is still running.
        run.data("ORCL", "[upgrade]", "duration = 12");
        run.config(run.database("upg1", "ORCL"));
        run.start("-config", "run.cfg", "-mode", "deploy");
        run.await("upg> ");
        // Waiting for a percentage in lsj makes the abort hit DBUPGRADE rather than an earlier
        // stage.
        run.commandUntil("lsj", "% upgraded");

        // 100 is the id the first job of a fresh run gets, as ClearRecoveryJobTest also shows with
        // 101 on its next run.
        run.send("abort -job 100").await("Are you sure you want to abort job 100? [y/N]");
        assertTrue(run.command("y").contains("Aborting job 100 of database ORCL"));
        assertTrue(run.commandUntil("lsj", "|ABORTED|").contains("|DBUPGRADE|STOPPED  |ABORTED|"));
        assertTrue(run.command("lsa").contains("|100 |FINISHED|"));
        String jobLog = run.jobLog("ORCL/100");
        assertTrue(jobLog.contains("catctl_abort.txt found") && jobLog.contains("SQL*Plus command=shutdown abort;"), jobLog);
        // ORA-01034 from the target home means the instance is down, which is what the shutdown
        // abort in the log should leave.
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select status from v$instance;").contains("ORA-01034"));

        assertTrue(run.command("resume -job 100").contains("Resuming job 100 of database ORCL"));
        run.commandUntil("status", "DBUPGRADE      <1 min (in progress)");
        run.finish();
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Finished successfully: 1"), run.out());
        // The resumed driver's argument list in the log must carry -R just before catupgrd.sql.
        assertTrue(run.jobLog("ORCL/100").contains(", -R, catupgrd.sql]"));
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select version from v$instance;").contains("19.0.0.0.0"));
    }
}
