/*
 * Runs fixups without the console on ORCL and CDB1 and checks how the checklist steers them. ORCL
 * uses a hand-written checklist that turns DICTIONARY_STATS off and PURGE_RECYCLEBIN on, and the
 * purge answers with an ORA error, so ORCL's job fails. CDB1 has no checklist in its entry and
 * uses the one written under its own logs. The assertions cover the exit code, the summary, the
 * stderr message, the job logs, the failed-fixups log and the effect of the mandatory change on
 * the pfiles.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fixups run of both databases. ORCL runs from the user's checklist, which turns one fixup off,
 * and its recycle bin cannot be purged; CDB1 runs from the checklist its prechecks wrote.
 */
class FixupsJobTest {

    @TempDir
    Path dir;

    @Test
    void runsTheFixupsOfTheFailingChecksThenThePrechecksAgain() throws Exception {
        StandInRun run = new StandInRun(dir);
        // ORCL's data answers the recycle bin, purge and dictionary stats queries; the purge
        // answer is ORA-38301, so that fixup fails.
        run.data("ORCL", "[answer recyclebin\\$]", "42",
                "[answer PURGE DBA_RECYCLEBIN]", "ORA-38301: can not perform DDL/DML over objects in Recycle Bin",
                "[answer 'gather_dictionary_stats']", "12.2.0.1 Database SQL Tuning Guide");
        run.data("CDB1", "[answer @PDB1 'gather_dictionary_stats']", "12.2.0.1 Database SQL Tuning Guide");
        // The checklist follows the .cfg layout the prechecks write, one block per check. runfix
        // NO on DICTIONARY_STATS must skip that fixup, while the other two are YES.
        Path checklist = Files.write(dir.resolve("orcl_checklist.cfg"), Arrays.asList(
                "[dbname]          [ORCL]", "==========================================",
                "[container]          [ORCL]", "==========================================",
                "[checkname]          DICTIONARY_STATS", "[stage]              PRECHECKS",
                "[fixup_available]    YES", "[runfix]             NO", "[severity]           RECOMMEND",
                "----------------------------------------------------", "",
                "[checkname]          PURGE_RECYCLEBIN", "[stage]              PRECHECKS",
                "[fixup_available]    YES", "[runfix]             YES", "[severity]           ERROR",
                "----------------------------------------------------", "",
                "[checkname]          MANDATORY_UPGRADE_CHANGES", "[stage]              PRECHECKS",
                "[fixup_available]    YES", "[runfix]             YES", "[severity]           INFO",
                "----------------------------------------------------", ""));
        run.config(String.join("\n", run.database("upg1", "ORCL", "checklist=" + checklist)),
                String.join("\n", run.database("upg2", "CDB1")));
        run.run("-config", "run.cfg", "-mode", "fixups", "-noconsole");

        // Exit code 1 with one success: CDB1 succeeds while ORCL fails on the purge.
        assertEquals(1, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Databases to process: 2") && run.out().contains("Finished successfully: 1")
                && run.out().contains("Jobs failed:\nJob "), run.out());
        assertTrue(run.err().contains("A fixup ended with a runtime error  (conName=\"ORCL\",stage=\"PREFIXUPS\","
                + "checkName=\"PURGE_RECYCLEBIN\")"), run.err());

        String orcl = run.jobLog("ORCL/\\d+");
        // In fixups mode each job runs PRECHECKS and then PREFIXUPS.
        assertTrue(orcl.contains("Stages of the job: [PRECHECKS, PREFIXUPS]"), orcl);
        assertTrue(orcl.contains("Checklist file for the fixups: " + checklist), orcl);
        assertTrue(orcl.contains("Fixup MANDATORY_UPGRADE_CHANGES on ORCL"), orcl);
        // runfix NO keeps DICTIONARY_STATS from running on ORCL, while CDB1 runs it on PDB1 from
        // its generated checklist.
        assertFalse(orcl.contains("Fixup DICTIONARY_STATS"), orcl);
        // Each line of the failed-fixups log pairs a container with a check, comma separated.
        assertTrue(run.read("prefixups/failed_prefixups.log").startsWith("ORCL,PURGE_RECYCLEBIN\n"));
        // The mandatory change removes local_listener from the pfile of the upgrade only
        assertFalse(run.read("during_upgrade_pfile_ORCL.ora").contains("local_listener"));
        assertTrue(run.read("before_upgrade_pfile_ORCL.ora").contains("local_listener"));

        String cdb = run.jobLog("CDB1/\\d+");
        assertTrue(cdb.contains("Stages of the job: [PRECHECKS, PREFIXUPS]")
                && cdb.contains("Checklist file for the fixups: " + run.logs.resolve("CDB1")), cdb);
        assertTrue(cdb.contains("Fixup DICTIONARY_STATS on PDB1"), cdb);
        // After the fixups the prechecks run again for PDB1, and their log is written under
        // prefixups.
        assertEquals(1, run.files("prefixups/prechecks_pdb1.log").size());
        assertEquals(1, run.files("status/cdb1_prefixups.success").size());
    }
}
