/*
 * Checks PFileManager edits on a pfile that is rewritten in a temp directory before each test:
 * listing parameter names, dropping hidden ones, changing and adding values, and applying a user's
 * add and delete files. Each test reads the file back after the edits and compares whole lines, so
 * both the order of the kept lines and the written form of changed ones are checked.
 */
package oracle.upgrade.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edits of a pfile as PFileReplicator writes it: scoped names, comments and a signature.
 */
class PFileManagerTest {

    @TempDir
    Path dir;

    private File pfile;
    private UpgLogger logger;

    @BeforeEach
    void writePFile() throws IOException {
        // The fixture mixes lines scoped to all instances (*.), to one instance (orcl1., orcl2.),
        // unscoped lines and comments, so every edit is checked against each form.
        pfile = dir.resolve("during_upgrade_pfile_orcl1.ora").toFile();
        Files.write(pfile.toPath(), Arrays.asList(
                "# autoupgrade pfile",
                "*.compatible='11.2.0'",
                "*.processes=300",
                "orcl1.processes=500",
                "orcl2.processes=600",
                "*._fix_control='1234:ON'",
                "orcl1._small_pool_pct=10",
                "db_name='ORCL'",
                "*.open_cursors=300",
                "# DBUpgradeInspector[2024]"));
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("pfile.log").create();
    }

    private List<String> lines() throws IOException {
        return Files.readAllLines(pfile.toPath());
    }

    private File userFile(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), Arrays.asList(lines)).toFile();
    }

    @Test
    void listsParametersAndRemovesHiddenOnes() throws IOException {
        PFileManager manager = PFileManager.newInstanceWithoutInstanceName(pfile, logger);
        // Names come out without their scope prefix, once each and in file order: processes sits
        // on three lines but is listed once, and comment lines are left out.
        assertEquals(Arrays.asList("compatible", "processes", "_fix_control", "_small_pool_pct", "db_name",
                "open_cursors"), manager.getAllParameters());

        manager.removeHiddenParameters();
        // Only the two lines whose names start with an underscore are gone; every other line keeps
        // its place and its form.
        assertEquals(Arrays.asList(
                "# autoupgrade pfile",
                "*.compatible='11.2.0'",
                "*.processes=300",
                "orcl1.processes=500",
                "orcl2.processes=600",
                "db_name='ORCL'",
                "*.open_cursors=300",
                "# DBUpgradeInspector[2024]"), lines());
    }

    @Test
    void updatesAndAddsParameters() throws IOException {
        PFileManager manager = PFileManager.newInstanceWithoutInstanceName(pfile, logger);
        // The name matches regardless of case, and the rewritten line keeps the *. scope but not
        // the quotes of the old value.
        manager.updateParameterValue("COMPATIBLE", "12.2.0");
        manager.addParameterToPFile("sga_target", "2G");
        List<String> lines = lines();
        assertTrue(lines.contains("*.compatible=12.2.0"), lines.toString());
        // A new parameter is appended at the end as name=value with no scope prefix, taking the
        // file from ten lines to eleven.
        assertEquals("sga_target=2G", lines.get(lines.size() - 1));
        assertEquals(11, lines.size());
    }

    /**
     * Global files first, then the database's own ones; entries of other instances stay.
     */
    @Test
    void appliesTheUsersAddAndDeleteFiles() throws IOException {
        // In a delete file only the name counts: db_name=whatever removes db_name='ORCL' despite
        // the different value.
        File globalDel = userFile("global_del.txt", "# drop these", "processes", "");
        File globalAdd = userFile("global_add.txt", "open_cursors=400", "*.job_queue_processes=20");
        File localDel = userFile("local_del.txt", "db_name=whatever");
        File localAdd = userFile("local_add.txt", "open_cursors=500");

        // With instance orcl1, deleting processes removes the *. line and orcl1's line but keeps
        // orcl2.processes=600; orcl1._small_pool_pct stays because no file names it.
        PFileManager manager = PFileManager.newInstance(pfile, logger, "orcl1");
        assertTrue(manager.addCustomPFileChanges(globalDel.getPath(), globalAdd.getPath(), localDel.getPath(),
                localAdd.getPath()));
        // open_cursors is set to 400 by the global add file and then to 500 by the local one,
        // which is applied later and so wins; the existing line is updated in place and keeps its
        // *. scope, while job_queue_processes, not yet in the file, is appended as written.
        assertEquals(Arrays.asList(
                "# autoupgrade pfile",
                "*.compatible='11.2.0'",
                "orcl2.processes=600",
                "*._fix_control='1234:ON'",
                "orcl1._small_pool_pct=10",
                "*.open_cursors=500",
                "# DBUpgradeInspector[2024]",
                "*.job_queue_processes=20"), lines());

        // Files that are not configured change nothing.
        assertTrue(manager.addCustomPFileChanges("N/A", null, "N/A", null));
        // Still eight lines: both the "N/A" and the null paths are skipped, and the call still
        // returns true.
        assertEquals(8, lines().size());
    }
}
