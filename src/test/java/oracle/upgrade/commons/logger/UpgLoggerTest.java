/*
 * Checks where UpgLogger entries land when loggers come from UpgLoggerBuilder: a main file per
 * logger, a local file for entries given a second text, and an incidents file for warnings and
 * errors. A stage logger is tied to the job logger's local and incidents appenders; the stage
 * logger is stopped before the job logger, and then every file is read back.
 */
package oracle.upgrade.commons.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgLoggerTest {

    @TempDir
    Path dir;

    /**
     * A file that was never created reads as empty, so assertions that some text is absent still
     * hold.
     */
    private static String read(Path p) throws IOException {
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
    }

    /**
     * The job logger owns the three files; a stage logger shares its local and incidents logs.
     */
    @Test
    void entriesGoToMainLocalAndIncidentsFiles() throws IOException {
        // debug(false), so the debug entry written below must not reach job.log.
        UpgLogger job = new UpgLoggerBuilder(dir.toString())
                .newAppender("job.log").newLocalAppender("job_user.log").newIncidentsAppender("err.log")
                .debug(false).create();
        // The stage directory does not exist yet when the stage logger is built.
        Path stageDir = dir.resolve("postupgrade");
        // debug(job.isDebug()) copies the job's setting; the shared appenders make stage entries
        // land in job_user.log and err.log in the job's directory, not in stageDir.
        UpgLogger stage = new UpgLoggerBuilder(stageDir.toString()).newAppender("postupgrade.log")
                .shareLocalLoggers(job).shareIncidentLoggers(job).debug(job.isDebug()).create();

        job.info("starting");
        job.debug("hidden detail");
        stage.info("english only");
        // The second argument is the local text: the main log gets the first text, the local log
        // the second.
        stage.warn("disk low", "disco bajo");
        stage.error("failed", new IllegalStateException("boom"), "fallo");
        stage.stopStageLogger();
        job.stopLogger();

        String main = read(dir.resolve("job.log"));
        String stageMain = read(stageDir.resolve("postupgrade.log"));
        String local = read(dir.resolve("job_user.log"));
        String incidents = read(dir.resolve("err.log"));

        assertTrue(main.contains("starting"));
        assertFalse(main.contains("hidden detail"));
        assertTrue(stageMain.contains("english only") && stageMain.contains("disk low")
                && stageMain.contains("boom"));
        assertFalse(stageMain.contains("disco bajo"));
        assertTrue(local.contains("disco bajo") && local.contains("fallo"));
        // Entries with a single text never reach the local file, whether they come from the job
        // logger or the stage logger.
        assertFalse(local.contains("english only") || local.contains("starting"));
        assertTrue(incidents.contains("disk low") && incidents.contains("failed") && incidents.contains("boom"));
        // info entries stay out of incidents, while the warn and error entries and the exception
        // message go in.
        assertFalse(incidents.contains("english only"));
    }

    @Test
    void debugEntriesOnlyWithDebugOn() throws IOException {
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("d.log").debug(true).create();
        logger.debug("detail");
        logger.stopLogger();
        assertTrue(logger.isDebug());
        // split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
        // the occurrences of "detail"; exactly one means the entry was written once.
        assertEquals(1, read(dir.resolve("d.log")).split("detail", -1).length - 1);
    }
}
