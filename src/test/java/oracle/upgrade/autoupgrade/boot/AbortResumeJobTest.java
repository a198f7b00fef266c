package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        run.data("ORCL", "[upgrade]", "duration = 12");
        run.config(run.database("upg1", "ORCL"));
        run.start("-config", "run.cfg", "-mode", "deploy");
        run.await("upg> ");
        run.commandUntil("lsj", "% upgraded");

        run.send("abort -job 100").await("Are you sure you want to abort job 100? [y/N]");
        assertTrue(run.command("y").contains("Aborting job 100 of database ORCL"));
        assertTrue(run.commandUntil("lsj", "|ABORTED|").contains("|DBUPGRADE|STOPPED  |ABORTED|"));
        assertTrue(run.command("lsa").contains("|100 |FINISHED|"));
        String jobLog = jobLog(run);
        assertTrue(jobLog.contains("catctl_abort.txt found") && jobLog.contains("SQL*Plus command=shutdown abort;"), jobLog);
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select status from v$instance;").contains("ORA-01034"));

        assertTrue(run.command("resume -job 100").contains("Resuming job 100 of database ORCL"));
        run.commandUntil("status", "DBUPGRADE      <1 min (in progress)");
        run.finish();
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Finished successfully: 1"), run.out());
        assertTrue(jobLog(run).contains(", -R, catupgrd.sql]"));
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select version from v$instance;").contains("19.0.0.0.0"));
    }

    /** The job's main log, {@code ORCL/100/autoupgrade_<date>.log}. */
    static String jobLog(StandInRun run) throws Exception {
        for (Path log : run.files(".log")) {
            if (log.toString().matches(".*/ORCL/100/autoupgrade_\\d{8}\\.log")) {
                return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no job log in " + run.files(".log"));
    }
}
