package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A deploy of ORCL left with "exit" while the upgrade driver runs. Started again with a changed
 * configuration it is refused; with the same configuration it finds the saved job, which goes on
 * from DBUPGRADE and finishes with nothing typed at its console, and the recovery data is
 * removed.
 */
class RecoveryJobTest {

    @TempDir
    Path dir;

    @Test
    void unfinishedJobOfThePreviousRunGoesOn() throws Exception {
        StandInRun run = new StandInRun(dir);
        run.data("ORCL", "[upgrade]", "duration = 12");
        String[] orcl = run.database("upg1", "ORCL");
        run.config(orcl);
        run.start("-config", "run.cfg", "-mode", "deploy");
        run.await("upg> ");
        run.commandUntil("lsj", "% upgraded");
        run.send("exit").await("Are you sure you want to exit? [y/N]").send("y").finish();
        assertTrue(run.files("config_files/jobs_table.dat").size() == 1);

        int from = run.err().length();
        run.config(String.join("\n", orcl), "upg1.timezone_upg=no");
        run.run("-config", "run.cfg", "-mode", "deploy");
        assertEquals(1, run.exitCode());
        assertTrue(run.err().substring(from).contains("The configuration file " + dir.resolve("run.cfg") + " has changed since the previous run"),
                run.err());

        from = run.out().length();
        run.config(orcl);
        run.run("-config", "run.cfg", "-mode", "deploy");
        String out = run.out().substring(from);
        assertTrue(out.startsWith("Recovering the jobs of a previous run\nJobs recovered: 1\n")
                && out.contains("Finished successfully: 1") && out.split("upg> ").length < 5, out);
        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.jobLog("ORCL/100").contains("Resuming database ORCL at stage DBUPGRADE")
                && run.jobLog("ORCL/100").contains(", -R, catupgrd.sql]"));
        assertTrue(run.files("config_files/jobs_table.dat").isEmpty());
    }
}
