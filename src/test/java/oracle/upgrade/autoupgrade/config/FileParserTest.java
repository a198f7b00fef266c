/*
 * Writes small configuration files into a temporary folder and reads values back through
 * FileParser, covering comments, indentation, repeated keys and keys that share a prefix. It also
 * copies the packaged internal settings template from the classpath and checks that each
 * SysParameter resolves to the value on its own line.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.cfgPath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How a value is found in a configuration file: key by prefix at column 0, last line wins, value
 * after the first '=', cut at '#', trimmed.
 */
class FileParserTest {

    @TempDir
    Path dir;

    /**
     * Every call overwrites the same test.cfg, because Files.write without options truncates, so
     * each test sees only its own lines.
     */
    private FileParser parse(String... lines) throws IOException {
        Path file = dir.resolve("test.cfg");
        Files.write(file, Arrays.asList(lines));
        return FileParser.newInstance(file.toString());
    }

    @Test
    void valueOfTheLastMatchingLine() throws IOException {
        FileParser parser = parse(
                "global.autoupg_log_dir=/first",
                "upg1.dbname=ORCL",
                "upg1.sid = orcl   # the instance",
                "upg1.env=MY_PATH=/a:/b",
                "#upg1.source_home=/commented",
                " upg1.target_home=/indented",
                "global.autoupg_log_dir=/second");

        assertEquals("/second", parser.getPropertyValue("global", "autoupg_log_dir"));
        // The line "upg1.sid = orcl   # the instance" gives "orcl": the space before '=' still
        // matches the key prefix, the text from '#' on is dropped and the rest is trimmed.
        assertEquals("orcl", parser.getPropertyValue("upg1", "sid"));
        // Only the first '=' separates key from value, so the '=' inside the value is kept.
        assertEquals("MY_PATH=/a:/b", parser.getPropertyValue("upg1", "env"));
        // A leading '#' or a leading space means the line does not start with the key at column 0,
        // so these two keys are not found.
        assertNull(parser.getPropertyValue("upg1", "source_home"));
        assertNull(parser.getPropertyValue("upg1", "target_home"));
        assertNull(parser.getPropertyValue("upg2", "dbname"));
    }

    @Test
    void keyIsMatchedAsAPrefix() throws IOException {
        FileParser parser = parse("upg1.sid=orcl", "upg1.sid_extra=other", "upg10.sid=ten");

        // "upg1.sid_extra=other" starts with "upg1.sid" and comes later, so it wins over
        // "upg1.sid=orcl". "upg10.sid" does not start with "upg1.sid" and plays no part.
        assertEquals("other", parser.getPropertyValue("upg1", "sid"));
        assertEquals("other", parser.getPropertyValue("upg1.sid"));
    }

    /**
     * Every internal setting must be found in the template, each on its own line: a key that is the
     * start of another key would take that key's value.
     */
    @Test
    void everyInternalSettingIsReadFromItsOwnLine() throws IOException {
        Path file = dir.resolve("internal_settings.cfg");
        // assertNotNull fails the test here if the template is not on the classpath under
        // resources/.
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("resources/" + cfgPath.INTERNAL_SETTING.val())) {
            assertNotNull(is);
            Files.copy(is, file);
        }
        FileParser parser = FileParser.newInstance(file.toString());
        List<String> lines = parser.getLines();

        for (SysParameter param : SysParameter.values()) {
            // Matching param.val() + "=" finds only the key's exact line, never a longer key, and
            // keeping the last match follows the last-line-wins rule.
            String own = lines.stream().filter(l -> l.startsWith(param.val() + "=")).reduce((a, b) -> b).orElse(null);
            assertNotNull(own, param.val());
            // If a longer key that starts with this one appeared later, the parser would return
            // that key's value and this comparison would fail.
            assertEquals(own.substring(own.indexOf('=') + 1).trim(), parser.getPropertyValue(param.val()), param.val());
        }
    }
}
