/*
 * Runs the postupgrade NetworkFiles step twice between temporary source and target network admin
 * directories and checks what the target ends up with. The source has listener.ora, a tnsnames.ora
 * with entries ORCL and CDB1 plus an IFILE line naming more.ora, and more.ora itself; the target
 * starts with its own ORCL entry. After both runs the target's ORCL entry is still first, CDB1
 * appears once, the source's ORCL service is absent, listener.ora and more.ora are copied, and one
 * backup holds the old target tnsnames.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkFilesTest {

    @TempDir
    Path dir;

    @Test
    void copiesTheNetworkFilesAndMergesTnsnames() throws Exception {
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("postupgrade.log").create();
        Path source = Files.createDirectories(dir.resolve("source"));
        Path target = Files.createDirectories(dir.resolve("target"));
        // The homes are plain paths; only the two network admin directories point at real
        // temporary directories.
        UpgradeConfig uc = new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", DeployMode.DEPLOY)
                .sourceHome("/u01/db122").targetHome("/u01/db19")
                .sourceTnsAdminDir(source.toString()).targetTnsAdminDir(target.toString()).build();
        Files.write(source.resolve("listener.ora"), Arrays.asList("LISTENER =", "  (ADDRESS = (PORT = 1521))"));
        Files.write(source.resolve("tnsnames.ora"), Arrays.asList("# source entries", "ORCL =",
                "  (DESCRIPTION = (SERVICE_NAME = orcl_old))", "CDB1 =", "  (DESCRIPTION = (SERVICE_NAME = cdb1))",
                "IFILE=more.ora"));
        Files.write(source.resolve("more.ora"), Arrays.asList("MORE =", "  (DESCRIPTION = (SERVICE_NAME = more))"));
        List<String> targetEntries = Arrays.asList("ORCL =", "  (DESCRIPTION = (SERVICE_NAME = orcl))");
        Files.write(target.resolve("tnsnames.ora"), targetEntries);

        new NetworkFiles(uc, logger).executeStep();
        try (Stream<Path> files = Files.list(target)) {
            // A backup must be named tnsnames- plus exactly twelve digits plus .bak; it is counted
            // after the first run only, and its lines must equal targetEntries, the target file
            // before the merge.
            List<Path> backups = files.filter(f -> f.getFileName().toString().matches("tnsnames-\\d{12}\\.bak"))
                    .collect(Collectors.toList());
            assertEquals(1, backups.size());
            assertEquals(targetEntries, Files.readAllLines(backups.get(0)));
        }
        // A second run, as for a resumed job, adds nothing
        new NetworkFiles(uc, logger).executeStep();

        String tnsnames = new String(Files.readAllBytes(target.resolve("tnsnames.ora")), StandardCharsets.UTF_8);
        // The expected text uses "\n", so the merged file must use LF line endings, with the
        // target's own ORCL entry at its head.
        assertTrue(tnsnames.startsWith("ORCL =\n  (DESCRIPTION = (SERVICE_NAME = orcl))\n"), tnsnames);
        // split with limit -1 returns one more piece than there are matches, so 2 pieces means the
        // CDB1 block occurs exactly once even after the second run; the file text is the failure
        // message.
        assertEquals(2, tnsnames.split("CDB1 =\n  \\(DESCRIPTION = \\(SERVICE_NAME = cdb1\\)\\)", -1).length, tnsnames);
        // The source's ORCL entry is the only one holding orcl_old, and the target already has an
        // ORCL entry of its own.
        assertTrue(!tnsnames.contains("orcl_old"), tnsnames);
        assertEquals(Files.readAllLines(source.resolve("listener.ora")), Files.readAllLines(target.resolve("listener.ora")));
        // more.ora, named only by the IFILE line of the source tnsnames.ora, is copied as well.
        assertEquals(Files.readAllLines(source.resolve("more.ora")), Files.readAllLines(target.resolve("more.ora")));
    }
}
