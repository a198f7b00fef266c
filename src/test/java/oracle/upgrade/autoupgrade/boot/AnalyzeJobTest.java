/*
 * Runs analyze without the console on ORCL and CDB1 with upgrade XML on, after seeding answers
 * that make the recycle bin and pending transaction checks fail. It then checks that each report
 * format exists exactly once and that the failing checks and their messages appear in the log,
 * HTML, JSON, XML and checklist. It also checks that -debug sends the tracing of early links to
 * stderr and of later ones to the main log.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeJobTest {

    @TempDir
    Path dir;

    @Test
    void analyzesANonCdbAndACdbAndWritesTheirReports() throws Exception {
        StandInRun run = new StandInRun(dir);
        // The recycle bins of ORCL and PDB1 are not empty, ORCL has pending distributed transactions
        run.data("ORCL", "[answer recyclebin\\$]", "42", "[answer dba_2pc_pending]", "3");
        // For a CDB the answer names the container with @PDB1, so only PDB1 fails the check, while
        // PDB2 still shows up in the log.
        run.data("CDB1", "[answer @PDB1 recyclebin\\$]", "7");
        run.config("global.upgradexml=yes", String.join("\n", run.database("upg1", "ORCL")),
                String.join("\n", run.database("upg2", "CDB1")));
        run.run("-config", "run.cfg", "-mode", "analyze", "-noconsole", "-debug");

        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Databases to analyze: 2") && run.out().contains("Finished successfully: 2"),
                run.out());
        // Each name is counted with run.files and must match exactly once, so a missing or
        // duplicated report fails with that name as the message.
        for (String report : new String[] {"orcl_prechecks.html", "orcl_prechecks.cfg", "orcl_prechecks.xml",
                "orcl_prechecks.json", "orcl_prechecks.log", "cdb1_prechecks.html", "status/status.json",
                "status/progress.json"}) {
            assertEquals(1, run.files(report).size(), report);
        }
        // global.upgradexml=yes makes each of the two databases write its own upgrade.xml, hence a
        // count of 2.
        assertEquals(2, run.files("prechecks/upgrade.xml").size());
        assertTrue(run.read("cdb1_prechecks.log").contains("PDB2"), run.read("cdb1_prechecks.log"));

        // The failing checks with their messages, in every format
        String log = run.read("orcl_prechecks.log");
        // The check line must end with a newline and be followed directly by its message, so both
        // lines are matched as one string.
        assertTrue(log.contains("[ORCL] PURGE_RECYCLEBIN PRECHECKS ERROR fixup available\n"
                + "The recycle bin holds 42 objects.") && log.contains("[ORCL] TWO_PC_TXN_EXIST PRECHECKS ERROR"), log);
        for (String report : new String[] {"orcl_prechecks.html", "orcl_prechecks.json", "orcl_prechecks.xml"}) {
            assertTrue(run.read(report).contains("The recycle bin holds 42 objects."), report);
        }
        // The checklist uses a fixed-width bracketed layout, and the spacing after [checkname] is
        // part of the expected text.
        assertTrue(run.read("orcl_prechecks.cfg").contains("[checkname]          PURGE_RECYCLEBIN"));
        assertTrue(run.read("cdb1_prechecks.log").contains("[PDB1] PURGE_RECYCLEBIN PRECHECKS ERROR fixup available\n"
                + "The recycle bin holds 7 objects."));
        assertTrue(run.read("status/status.json").contains("\"dbName\" : \"ORCL\""));

        // -debug: the links that run before the logger exists on stderr, the others in the log
        assertTrue(run.err().contains("links.CLIOptionsParser\n") && run.err().contains("links.LoggerMaker\n"),
                run.err());
        assertTrue(run.read("auto/autoupgrade.log").contains("DEBUG [main] "
                + "oracle.upgrade.autoupgrade.config.links.SettingsMaker"));
    }
}
