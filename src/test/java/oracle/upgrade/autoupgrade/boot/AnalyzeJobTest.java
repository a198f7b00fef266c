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
        run.config(String.join("\n", run.database("upg1", "ORCL")), String.join("\n", run.database("upg2", "CDB1")));
        run.run("-config", "run.cfg", "-mode", "analyze", "-noconsole");

        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Finished successfully: 2"), run.out());
        for (String report : new String[] {"orcl_prechecks.html", "orcl_prechecks.cfg", "orcl_prechecks.xml",
                "orcl_prechecks.json", "orcl_prechecks.log", "cdb1_prechecks.html", "status/status.json",
                "status/progress.json"}) {
            assertEquals(1, run.files(report).size(), report);
        }
        assertTrue(run.read("cdb1_prechecks.log").contains("PDB2"), run.read("cdb1_prechecks.log"));
    }
}
