package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys of the non-CDB ORCL with target_cdb CDB2 (a 19 CDB open from the target home), run side
 * by side: one, set to compatible 11.2.0, is raised to 12.2.0, plugged into CDB2 and converted; in
 * the other the plug check of CDB2 says NO.
 */
class NonCdbToPdbJobTest {

    @TempDir
    Path dir;

    @Test
    void upgradedNonCdbIsPluggedIntoTheTargetCdb() throws Exception {
        StandInRun plugged = new StandInRun(Files.createDirectories(dir.resolve("plugged")));
        StandInRun refused = new StandInRun(Files.createDirectories(dir.resolve("refused")));
        Path orcl = plugged.dir.resolve("data/ORCL.ini");
        // Rewrites only the plugged run's copy of ORCL.ini. If the exact text is missing, replace
        // leaves the file as it was, and the pfile assertion below then fails on the 11.2.0 check.
        Files.writeString(orcl, Files.readString(orcl).replace("compatible = '12.2.0'", "compatible = '11.2.0'"));
        // data appends to CDB2.ini, so this answer is added after the stub's own lines, and only
        // in the refused run's folder.
        refused.data("CDB2", "[answer CHECK_PLUG_COMPATIBILITY]", "NO");
        // start does not wait, so both programs run at the same time; finish is called for each
        // only after both have started.
        for (StandInRun run : new StandInRun[] {plugged, refused}) {
            run.data("ORCL", "[upgrade]", "duration = 2");
            run.config(run.database("upg1", "ORCL", "target_cdb=CDB2"));
            run.start("-config", "run.cfg", "-mode", "deploy", "-noconsole");
        }
        plugged.finish();
        refused.finish();

        assertEquals(0, plugged.exitCode(), plugged.out() + plugged.err());
        String pdbs = plugged.sql(StandInRun.TARGET_HOME, "CDB2", "select name, open_mode from v$pdbs;");
        // (?s) lets . cross line breaks so the whole multi-line SQL*Plus output can match, and "
        // +" allows any column padding between name and open mode.
        assertTrue(pdbs.matches("(?s).*ORCL +READ WRITE.*"), pdbs);
        String pfile = plugged.read("temp/after_upgrade_pfile_ORCL.ora");
        // The old value must be gone from the whole file, not just replaced on one line.
        assertTrue(pfile.contains("compatible=12.2.0") && !pfile.contains("11.2.0"), pfile);
        String log = plugged.read("noncdbtopdb/noncdb_to_pdb_orcl.log");
        assertTrue(log.contains("exec dbms_pdb.describe(pdb_descr_file =>")
                && log.contains("create pluggable database ORCL  using")
                && log.contains("start " + StandInRun.TARGET_HOME + "/rdbms/admin/noncdb_to_pdb.sql"), log);

        assertEquals(1, refused.exitCode());
        assertTrue(refused.err().contains("Stage     : NONCDBTOPDB") && refused.err().contains("[UPG-3003]")
                && refused.err().contains("ORCL cannot be plugged into CDB2"), refused.err());
        // The query runs against the refused run's own state folder, so a plug done by the other
        // run cannot show here.
        assertFalse(refused.sql(StandInRun.TARGET_HOME, "CDB2", "select name from v$pdbs;").contains("ORCL"));
    }
}
