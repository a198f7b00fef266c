/*
 * Leaves a deploy of ORCL early so that its job is kept for recovery, clears that data with
 * -clear_recovery_data, and then runs analyze. That last run must not recover anything and must
 * create a new job.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy of ORCL left with "exit" during its first stages; -clear_recovery_data (with no mode)
 * removes its recovery data, so the next run starts afresh with a new job.
 */
class ClearRecoveryJobTest {

    @TempDir
    Path dir;

    @Test
    void nextRunStartsAfresh() throws Exception {
        StandInRun run = new StandInRun(dir);
        run.config(run.database("upg1", "ORCL"));
        run.start("-config", "run.cfg", "-mode", "deploy");
        run.await("upg> ");
        run.commandUntil("lsj", "|100 |ORCL   |PRE");
        run.send("exit").await("Are you sure you want to exit? [y/N]").send("y").finish();
        // The jobs table file is the recovery data that exiting mid-job leaves behind.
        assertEquals(1, run.files("config_files/jobs_table.dat").size());

        // out() holds the text of every run made with this object, so the saved length lets
        // substring isolate the next run's output.
        int from = run.out().length();
        run.run("-config", "run.cfg", "-clear_recovery_data");
        assertEquals(0, run.exitCode(), run.err());
        assertEquals("The recovery data was removed\n", run.out().substring(from));
        assertTrue(run.files("config_files/jobs_table.dat").isEmpty());

        from = run.out().length();
        run.run("-config", "run.cfg", "-mode", "analyze", "-noconsole");
        String out = run.out().substring(from);
        assertEquals(0, run.exitCode(), out + run.err());
        assertFalse(out.contains("Recovering the jobs of a previous run"), out);
        assertTrue(out.contains("Finished successfully: 1"), out);
        // The new job is numbered 101, one past the abandoned 100, so the id counter outlives the
        // clearing while the jobs table does not.
        assertEquals(1, run.files("ORCL/101/prechecks/orcl_prechecks.html").size());
    }
}
