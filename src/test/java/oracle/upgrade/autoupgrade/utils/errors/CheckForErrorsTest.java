/*
 * Writes small log files and compares checkFile's result with the instance's SUCCESS, ERROR,
 * FATAL_ERROR and COM_ERROR values. clean.log shows what is not counted: ORA-00942 at line start
 * and ORA-01722 indented; the same ORA-01722 at line start makes error.log an ERROR, and ORA-00600
 * after it raises fatal.log to FATAL_ERROR. In lost.log ORA-03113 comes first, so the result is
 * COM_ERROR despite the ORA-00600 that follows.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scan of the upgrade logs that catctl leaves: what fails the upgrade and what stops the scan.
 */
class CheckForErrorsTest {

    @TempDir
    Path dir;

    @Test
    void classifiesTheErrorsOfAnUpgradeLog() throws Exception {
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("dbupgrade.log").create();
        // Built once and reused; checkFile takes each log path separately.
        CheckForErrors check = new CheckForErrors(dir.toString(), "ORCL", logger, "orcl", null, "DBUPGRADE");

        assertEquals(check.SUCCESS, check.checkFile(log("clean.log", "Phase 12 done",
                "ORA-00942: table or view does not exist", "  ORA-01722: invalid number", "Warning: errors")));
        assertEquals(check.ERROR, check.checkFile(log("error.log", "ORA-01722: invalid number", "Phase 13 done")));
        assertEquals(check.FATAL_ERROR, check.checkFile(log("fatal.log", "ORA-01722: invalid number",
                "ORA-00600: internal error code, arguments: [kqlnrc_1]")));
        // The scan stops at the first error after which the session is lost
        assertEquals(check.COM_ERROR, check.checkFile(log("lost.log", "ORA-03113: end-of-file on communication channel",
                "ORA-00600: internal error code")));
        // A path that does not exist gives ERROR rather than an exception.
        assertEquals(check.ERROR, check.checkFile(dir.resolve("missing.log").toString()));
    }

    /**
     * Writes the lines to a file in the temporary directory and returns its path as a string, the
     * form checkFile takes.
     */
    private String log(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
    }
}
