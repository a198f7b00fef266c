package oracle.upgrade.commons.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checksum that a recovered run compares with the one saved by the previous run: it refuses a
 * config file whose settings changed, and only then.
 */
class ConfigFileChecksumTest {

    @TempDir
    Path dir;

    @Test
    void onlyAChangedSettingChangesTheChecksum() throws IOException {
        String saved = checksum("upg1.dbname=ORCL", "upg1.sid=ORCL", "upg1.log_dir=/logs");

        assertEquals(saved, checksum("# the same settings", "", "upg1.log_dir=/logs  # logs",
                "upg1.sid=ORCL", "  upg1.dbname=ORCL"));
        assertNotEquals(saved, checksum("upg1.dbname=ORCL", "upg1.sid=ORCL", "upg1.log_dir=/logs2"));
        assertNotEquals(saved, checksum("upg1.dbname=ORCL", "upg1.sid=ORCL", "upg1.log_dir=/logs",
                "upg1.timezone_upg=no"));
    }

    private String checksum(String... lines) throws IOException {
        return Utilities.configFileChecksum(Files.write(Files.createTempFile(dir, "run", ".cfg"),
                Arrays.asList(lines)).toString());
    }
}
