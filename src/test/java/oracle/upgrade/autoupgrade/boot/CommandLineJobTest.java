/*
 * Runs the program with command lines that need no database: help, version, creating the sample
 * config and settings files, and three invalid lines. The run helper gives each case its own
 * subdirectory and checks the exit code.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the command line alone, and command lines the program refuses.
 */
class CommandLineJobTest {

    /**
     * The usage text goes to stderr even for -help, so both the help case and the error cases
     * check err() for this prefix.
     */
    private static final String USAGE = "usage: java -jar autoupgrade.jar";

    @TempDir
    Path dir;

    @Test
    void helpVersionAndSampleFiles() throws Exception {
        StandInRun help = run("help", 0, "-help");
        assertTrue(help.err().startsWith(USAGE) && help.err().contains("-create_sample_file <create_sample_file>"),
                help.err());

        StandInRun version = run("version", 0, "-version");
        assertTrue(version.out().startsWith("build.version ") && version.out().contains("\nbuild.date "),
                version.out());

        StandInRun config = run("config", 0, "-create_sample_file", "config");
        // The sample file is created in the run's own directory, and its log directory defaults to
        // upg_logs beneath it.
        assertTrue(config.out().contains("Created the sample file " + config.dir.resolve("sample_config.cfg")));
        String sample = config.read("sample_config.cfg");
        assertTrue(sample.contains("global.autoupg_log_dir=" + config.dir.resolve("upg_logs"))
                && sample.contains("upg1.dbname="), sample);

        StandInRun settings = run("settings", 0, "-create_sample_file", "settings");
        assertTrue(settings.read("sample_autoupg.cfg").contains("db.upgrade_fatal_errors="));
    }

    @Test
    void wrongCommandLinesPrintTheErrorAndTheUsage() throws Exception {
        // lines and errors are parallel arrays: line i must print message i, so the empty line
        // gives No options given and -bogus is named among the unrecognized arguments.
        String[][] lines = {{}, {"-mode", "analyze"}, {"-bogus"}};
        String[] errors = {"No options given", "Incomplete options: -config and a mode are required",
                "Unrecognized arguments: [-bogus]"};
        for (int i = 0; i < lines.length; i++) {
            StandInRun wrong = run("wrong" + i, 1, lines[i]);
            assertTrue(wrong.err().startsWith(USAGE) && wrong.err().contains(errors[i]), wrong.err());
        }
    }

    /**
     * Runs once in dir/name so that cases never share files, and fails with both outputs if the
     * exit code differs.
     */
    private StandInRun run(String name, int exitCode, String... args) throws Exception {
        StandInRun run = new StandInRun(dir.resolve(name));
        run.run(args);
        assertEquals(exitCode, run.exitCode(), run.out() + run.err());
        return run;
    }
}
