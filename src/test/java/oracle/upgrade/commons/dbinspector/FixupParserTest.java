/*
 * Writes a checklist in the parser's bracketed format, a [container] line followed by that
 * container's check blocks, and calls FixupParser.parse for PREFIXUPS and POSTFIXUPS. The result
 * maps each container to fixup names in checklist order; traced for PREFIXUPS, only PDB1's
 * DICTIONARY_STATS is taken, as CYCLE_NUMBER has no fixup, PURGE_RECYCLEBIN has runfix NO and the
 * CDB$ROOT checks belong to POSTCHECKS. The last part writes a failed-fixups file beside the log
 * path, which then decides the result and is deleted.
 */
package oracle.upgrade.commons.dbinspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fixups a checklist asks for, per container: the checklist of a checks stage as written by
 * its report, edited by the user, or the failed fixups of an earlier run.
 */
class FixupParserTest {

    @TempDir
    Path dir;

    @Test
    void fixupsOfTheStageThatTheChecklistLeavesOn() throws Exception {
        Path checklist = Files.write(dir.resolve("cdb1_prechecks.cfg"), checklist(
                "[dbname]          [CDB1]", "[container]          [CDB$ROOT]",
                check("CYCLE_NUMBER", "PRECHECKS", "NO", "N/A"),
                check("OLD_TIME_ZONES_EXIST", "POSTCHECKS", "YES", "YES"),
                check("POST_FIXED_OBJECTS", "POSTCHECKS", "YES", "YES"),
                "[container]          [PDB1]",
                check("DICTIONARY_STATS", "PRECHECKS", "YES", "YES"),
                check("PURGE_RECYCLEBIN", "PRECHECKS", "YES", "NO")));
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("parser.log").create();
        // Not created as a directory; the failed-fixups file written below shares its directory
        // and prefix.
        String logPath = dir.resolve("prechecks").toString();

        Map<String, List<String>> pre = new FixupParser(logger).parse(Stage.PREFIXUPS, checklist.toString(),
                logPath, true, true);
        assertEquals(Collections.singletonMap("PDB1", Arrays.asList("DICTIONARY_STATS")), pre);

        Map<String, List<String>> post = new FixupParser(logger).parse(Stage.POSTFIXUPS, checklist.toString(),
                logPath, true, true);
        assertEquals(Arrays.asList("OLD_TIME_ZONES_EXIST", "POST_FIXED_OBJECTS"), post.get("CDB$ROOT"));
        // PDB1 has no POSTCHECKS checks; getOrDefault lets the map either omit it or hold an empty
        // list.
        assertEquals(Collections.emptyList(), post.getOrDefault("PDB1", Collections.emptyList()));

        // Without a time zone upgrade its fixup is left out
        post = new FixupParser(logger).parse(Stage.POSTFIXUPS, checklist.toString(), logPath, true, false);
        // With false as the last argument OLD_TIME_ZONES_EXIST drops out and POST_FIXED_OBJECTS
        // stays.
        assertEquals(Arrays.asList("POST_FIXED_OBJECTS"), post.get("CDB$ROOT"));

        // A rerun takes the fixups that failed, once
        Path failed = Files.write(dir.resolve("prechecks_failedfixups_preupgrade.log"),
                Arrays.asList("PDB1,PURGE_RECYCLEBIN", "PDB1,DICTIONARY_STATS"));
        pre = new FixupParser(logger).parse(Stage.PREFIXUPS, checklist.toString(), logPath, true, true);
        // The failed list overrides the checklist: PURGE_RECYCLEBIN is included despite runfix NO,
        // and the order is that of the file.
        assertEquals(Collections.singletonMap("PDB1", Arrays.asList("PURGE_RECYCLEBIN", "DICTIONARY_STATS")), pre);
        // The file is removed once read, so it drives a single parse.
        assertFalse(Files.exists(failed));
    }

    private static String check(String name, String stage, String fixupAvailable, String runfix) {
        // The trailing "" makes join end the block with "\n", which checklist() turns into an
        // empty line after the dashes.
        return String.join("\n", "[checkname]          " + name, "[stage]              " + stage,
                "[fixup_available]    " + fixupAvailable, "[runfix]             " + runfix,
                "[severity]           INFO", "----------------------------------------------------", "");
    }

    private static List<String> checklist(String... parts) {
        List<String> lines = new ArrayList<>();
        for (String part : parts) {
            // Limit -1 keeps that trailing empty piece: "a\n".split("\n", -1) gives ["a", ""], so
            // every block is followed by a blank line.
            lines.addAll(Arrays.asList(part.split("\n", -1)));
        }
        return lines;
    }
}
