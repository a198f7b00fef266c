/*
 * Starts analyze for ORCL and CDB1 in console mode with a custom settings file and global before
 * and after actions. It exercises console commands while the jobs run and after they stop. Job ids
 * are read from the lsj table rather than assumed. After exit it checks the final summary, the
 * failed-checks log and the output files of the actions.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An analyze run in console mode, with the user's own internal settings and global actions. A check
 * of ORCL ends with a runtime error, so its job fails and the console stays until "exit".
 */
class ConsoleJobTest {

    @TempDir
    Path dir;

    @Test
    void consoleCommandsDuringAndAfterTheJobs() throws Exception {
        StandInRun run = new StandInRun(dir);
        // This error answer is what makes ORCL's job fail; status later shows MV_REFRESH with
        // RUNTIME_ERR and UPG-1316.
        run.data("ORCL", "[answer sumdelta\\$]", "ORA-00942: table or view does not exist");
        String settings;
        try (InputStream in = getClass().getResourceAsStream(
                "/resources/autoupgrade/templates/internal_settings.properties")) {
            settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the grp_abort_timer line changes, from 60 to 75. If the template stops containing
        // that exact text, the value stays at 60 and the status check for 75 fails.
        Files.write(dir.resolve("my_settings.cfg"),
                settings.replace("db.grp_abort_timer=60", "db.grp_abort_timer=75").getBytes(StandardCharsets.UTF_8));
        for (String action : new String[] {"before", "after"}) {
            Path script = Files.write(dir.resolve(action + ".sh"),
                    Arrays.asList("#!/bin/sh", "echo " + action + " action ran"));
            // The actions are run as programs, so setExecutable must report success.
            assertTrue(script.toFile().setExecutable(true));
        }
        run.config("global.before_action=" + dir.resolve("before.sh"), "global.after_action=" + dir.resolve("after.sh"),
                String.join("\n", run.database("upg1", "ORCL")), String.join("\n", run.database("upg2", "CDB1")));
        run.start("-config", "run.cfg", "-mode", "analyze", "-settings", "my_settings.cfg");

        // While the jobs run
        run.await("upg> ");
        // The custom-settings notice must be the very first console output.
        assertTrue(run.out().startsWith("Using the custom internal settings"), run.out());
        assertTrue(run.command("help").contains("lsj [-r|-f] [-n <number>]"));
        assertTrue(run.command("tasks").contains("|queue_reader"));

        // After the jobs ended
        String lsj = run.command("lsj");
        // Polls once a second for at most 180 tries until two rows show STOPPED. Splitting with
        // limit -1 gives one piece more than there are occurrences, so 3 pieces means both jobs
        // have stopped.
        for (int i = 0; i < 180 && lsj.split("\\|STOPPED ", -1).length < 3; i++) {
            Thread.sleep(1000);
            lsj = run.command("lsj");
        }
        assertTrue(lsj.contains("|CDB1   |PRECHECKS|STOPPED  |FINISHED|")
                && lsj.contains("|ORCL   |PRECHECKS|STOPPED  |ERROR   |") && lsj.contains("Total jobs: 2"), lsj);
        // Once all jobs have stopped, -r lists none, -f lists only the successful CDB1, and -n 1
        // limits the table to one row.
        assertTrue(run.command("lsj -r").contains("Total jobs: 0"));
        String finished = run.command("lsj -f");
        assertTrue(finished.contains("|CDB1") && !finished.contains("|ORCL"), finished);
        assertTrue(run.command("lsj -n 1").contains("Total jobs: 1"));
        assertTrue(run.command("lsa").contains("The abort queue is empty"));
        String status = run.command("status");
        assertTrue(status.contains("DB GRP abort timer          : 75")
                && status.contains("Finished successfully          : 1")
                && status.contains("Finished with errors           : 1"), status);
        assertTrue(Pattern.compile("(?m)^    Job \\d+    ORCL$").matcher(status).find()
                && Pattern.compile("(?m)^    Job \\d+    CDB1$").matcher(status).find(), status);
        String orclJob = jobId(lsj, "ORCL");
        String cdbJob = jobId(lsj, "CDB1");
        assertTrue(run.out().contains("Job " + cdbJob + " completed"), run.out());
        String orcl = run.command("status -job " + orclJob);
        assertTrue(orcl.contains("|MV_REFRESH") && orcl.contains("RUNTIME_ERR") && orcl.contains("[UPG-1316]"), orcl);
        String cdb = run.command("status -job " + cdbJob + " -long");
        assertTrue(cdb.contains("PDBs              : [PDB$SEED, PDB1, PDB2]") && cdb.contains("Before : N/A"), cdb);
        assertTrue(run.command("logs").contains("Logs of database ORCL: " + run.logs.resolve("ORCL")));
        String hist = run.command("hist");
        // The capture takes the single digit numbering the lsj -f entry in hist, so that /N can
        // replay it and must print the same table.
        Matcher slot = Pattern.compile("(\\d)\\]? *-> lsj -f").matcher(hist);
        assertTrue(slot.find(), hist);
        // A bare slash repeats the previous command, which here is logs.
        assertTrue(run.command("/").contains("Logs of database ORCL"));
        assertEquals(finished, run.command("/" + slot.group(1)));
        assertTrue(run.command("meta").contains("calculated final stage for each job " + cdbJob + " PRECHECKS"));
        assertTrue(run.command("clear").contains("\033[2J"));
        assertTrue(run.command("nonsense").contains("Unrecognized command: nonsense"));
        // A non-numeric job id is not accepted, so the whole line is reported as unrecognized.
        assertTrue(run.command("abort -job x").contains("Unrecognized command: abort -job x"));
        // Lines pasted at once all run
        run.send("lsr\nexit").finish();

        // The exit code is 1 because one of the two jobs failed.
        assertEquals(1, run.exitCode());
        assertTrue(run.out().contains("The restore queue is empty"), run.out());
        assertTrue(run.out().contains("Jobs summary\nTotal jobs: 2\nFinished successfully: 1\nFailed: 1\nPending: 0\n"
                + "Jobs finished successfully:\nJob " + cdbJob + " for CDB1\nJobs failed:\nJob " + orclJob
                + " for ORCL\n"), run.out());
        assertFalse(run.err().contains("Exception"), run.err());
        assertTrue(run.read("ORCL/" + orclJob + "/prechecks/failed_prechecks.log").startsWith("ORCL,MV_REFRESH\n"));
        assertTrue(run.read("before_action_stdout.log").contains("before action ran"));
        assertTrue(run.read("after_action_stdout.log").contains("after action ran"));
    }

    /** The id of the job of a database in the table lsj prints. */
    private static String jobId(String table, String db) {
        // Takes the digits of the first column in the row whose database column starts with the
        // name, e.g. "|100 |ORCL " gives 100.
        Matcher m = Pattern.compile("\\|(\\d+) *\\|" + db + " ").matcher(table);
        assertTrue(m.find(), table);
        return m.group(1);
    }
}
