/*
 * Makes four analyze runs in separate subdirectories, each with one defect: a missing sid, a
 * source home that does not exist, two entries for the same database, and a database whose data
 * marks it down. refused runs each of them and expects exit code 1, the given message, and no
 * exception text or stack frames.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configurations the program refuses: each run ends with its message and a failing code, without
 * a stack trace.
 */
class ConfigErrorJobTest {

    @TempDir
    Path dir;

    @Test
    void configurationErrorsEndWithTheirMessage() throws Exception {
        StandInRun run = new StandInRun(dir.resolve("nosid"));
        // orcl(run) gives the whole upg1 entry as text, so dropping only the sid line leaves every
        // other parameter valid.
        run.config(orcl(run).replace("upg1.sid=ORCL\n", ""));
        refused(run, "Parameter upg1.sid is required");

        run = new StandInRun(dir.resolve("nohome"));
        // The new source_home is a path under the run's directory that is never created.
        run.config(orcl(run).replace(StandInRun.SOURCE_HOME, run.dir.resolve("nohome").toString()));
        refused(run, "Entry upg1: source_home is not a valid directory");

        run = new StandInRun(dir.resolve("dup"));
        // The copy differs only in its prefix, so both entries name ORCL.
        run.config(orcl(run), orcl(run).replace("upg1.", "upg2."));
        refused(run, "Entries upg2 and upg1 have the same database name or SID");

        run = new StandInRun(dir.resolve("down"));
        Path data = run.dir.resolve("data").resolve("ORCL.ini");
        // The data file is edited before config is written. The spacing must match the file
        // exactly, or replace changes nothing and the run would not be refused.
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("status           = OPEN", "status           = DOWN").getBytes(StandardCharsets.UTF_8));
        run.config(orcl(run));
        refused(run, "[CON-4000] The database with SID ORCL is not available for mode ANALYZE.");
        assertTrue(run.err().contains("Entry upg1: the database is not available for this mode"), run.err());
    }

    private static String orcl(StandInRun run) {
        return String.join("\n", run.database("upg1", "ORCL"));
    }

    private static void refused(StandInRun run, String message) throws Exception {
        run.run("-config", "run.cfg", "-mode", "analyze", "-noconsole");
        String output = run.out() + run.err();
        assertEquals(1, run.exitCode(), output);
        assertTrue(output.contains(message), output);
        // A tab followed by "at " is how Java prints stack frames, so this also catches traces
        // whose exception name is not printed.
        assertFalse(output.contains("Exception") || output.contains("\tat "), output);
    }
}
