/*
 * Builds a ChecksEngine for ORCL in PRECHECKS on facts that SteadyData loads from DATABASE,
 * written as data/ORCL.ini under the StandInRun directory, and on three pfiles that start with the
 * same PFILE lines. The first test runs three checks and reads their ResultGear; the second builds
 * another engine from run.orcl("11.1.0") and reads the code compatible_parameter generates as the
 * during pfile changes; the third runs the min-value fixup and reads the pfiles back. Setup runs
 * before each test, so pfiles edited by one test start fresh in the next.
 */
package oracle.upgrade.commons.dbinspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.StandInRun;
import oracle.upgrade.commons.dbinspector.checks.compatible_parameter;
import oracle.upgrade.commons.dbinspector.checks.parameter_min_val;
import oracle.upgrade.commons.dbinspector.checks.parameter_obsolete;
import oracle.upgrade.commons.dbinspector.checks.upg_by_std_upgrd;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks run on the facts SteadyData reads from the database and on the pfiles, as the inspector
 * runs them. The database is the stand-in of stubs/: a non-CDB 12.2 database ORCL upgraded to 19,
 * whose PROCESSES (150) is below the target's minimum (300), whose spfile sets the obsolete
 * parameter sql_trace and whose registry holds a component that DBA_REGISTRY does not show.
 */
class ChecksEngineTest {

    /**
     * The same lines go into before, during and after; the fixup leaves its comment lines in
     * place.
     */
    private static final List<String> PFILE = Arrays.asList("# autoupgrade pfile", "*.compatible='12.2.0'",
            "*.processes=150", "# DBUpgradeInspector[2024]");

    /** The stand-in's data file of the database. */
    private static final List<String> DATABASE = Arrays.asList("[database]", "version = 12.2.0.1.0",
            "db_name = ORCL", "cdb = NO", "status = OPEN", "open_mode = READ WRITE", "log_mode = ARCHIVELOG",
            "[parameters]", "db_name = 'ORCL'", "compatible = '12.2.0'", "processes = 150",
            "undo_tablespace = 'UNDOTBS1'", "sql_trace = TRUE",
            "[answer registry\\$ WHERE namespace='SERVER' and cid not in]", "Label Security");

    /**
     * The temporary directory comes from StandInRun.TempDirs instead of the default factory, and
     * StandInRun is built on it.
     */
    @TempDir(factory = StandInRun.TempDirs.class)
    Path dir;

    private StandInRun run;
    private UpgLogger logger;
    private ChecksEngine engine;
    /**
     * before must stay untouched by the fixup; during and after are the files it edits.
     */
    private File before;
    private File during;
    private File after;

    @BeforeEach
    void loadFacts() throws Exception {
        run = new StandInRun(dir);
        // Written before SteadyData.newInstance below, which loads the facts the checks see.
        Files.write(run.dir.resolve("data").resolve("ORCL.ini"), DATABASE);
        UpgradeConfig uc = run.orcl();
        logger = new UpgLoggerBuilder(dir.toString()).newAppender("checks.log").create();
        before = Files.write(dir.resolve("before.ora"), PFILE).toFile();
        during = Files.write(dir.resolve("during.ora"), PFILE).toFile();
        after = Files.write(dir.resolve("after.ora"), PFILE).toFile();
        engine = new ChecksEngine(logger, uc, Stage.PRECHECKS, before, during, after,
                SteadyData.newInstance(uc, logger, Stage.PRECHECKS), dir.toString());
    }

    @Test
    void checksPassOrFailOnTheFactsOfTheDatabase() {
        // sql_trace is obsolete and set in the spfile, but no pfile of the upgrade sets it
        Check obsoleteCheck = new parameter_obsolete(engine);
        // Each check runs for the source home and ORCL; the error message is the assertion
        // message, so a failure shows why execution failed.
        ResultGear obsolete = obsoleteCheck.presentInDb(StandInRun.SOURCE_HOME, "ORCL");
        assertFalse(obsolete.isExecutionError(), obsolete.getErrorMessage());
        assertTrue(obsolete.isSuccessful());

        // processes=150 in the database and the pfile, the target needs 300
        Check minValCheck = new parameter_min_val(engine);
        ResultGear minVal = minValCheck.presentInDb(StandInRun.SOURCE_HOME, "ORCL");
        assertFalse(minVal.isExecutionError(), minVal.getErrorMessage());
        assertFalse(minVal.isSuccessful());
        // The raw values are the target version and a TT[...] table whose rows are split by a
        // newline and cells by |, with 150 as the current value and 300 as the minimum.
        assertEquals(Arrays.asList("19.0.0.0.0", "TT[|Parameter|Currently|minimum\n |processes|150|300]"),
                minVal.getResult().getRawValues());
        // Row 1 of the broken rule's table is the processes row, with a single space in its first
        // cell.
        assertEquals(Arrays.asList(" ", "processes", "150", "300"),
                minVal.getResult().getBrokenRule().getTable().get(1));

        // the registry holds a component that DBA_REGISTRY does not show
        Check stdUpgrdCheck = new upg_by_std_upgrd(engine);
        ResultGear otherComponents = stdUpgrdCheck.presentInDb(StandInRun.SOURCE_HOME, "ORCL");
        assertFalse(otherComponents.isExecutionError(), otherComponents.getErrorMessage());
        assertFalse(otherComponents.isSuccessful());
        // trim() because the raw value may carry surrounding spaces.
        assertEquals("Label Security", otherComponents.getResult().getRawValues().get(0).trim());
    }

    @Test
    void compatibleBelowTheMinimumPassesOnlyWhenTheDuringPfileReachesIt() throws Exception {
        // the target's minimum is 11.2.0
        UpgradeConfig uc = run.orcl("11.1.0");
        // Another engine on the same pfiles; only its config differs.
        ChecksEngine belowMinimum = new ChecksEngine(logger, uc, Stage.PRECHECKS, before, during, after,
                SteadyData.newInstance(uc, logger, Stage.PRECHECKS), dir.toString());
        // The during pfile is overwritten before each check: compatible 12.1.0 reaches the 11.2.0
        // minimum and the code holds "IF  TRUE THEN" (two spaces), while 11.1.0 falls short and
        // gives "IF  FALSE THEN".
        Files.write(during.toPath(), Arrays.asList("*.compatible='12.1.0'"));
        assertTrue(new compatible_parameter(belowMinimum).checkCode(StandInRun.SOURCE_HOME, "ORCL").getCode()
                .contains("IF  TRUE THEN"));
        Files.write(during.toPath(), Arrays.asList("*.compatible='11.1.0'"));
        assertTrue(new compatible_parameter(belowMinimum).checkCode(StandInRun.SOURCE_HOME, "ORCL").getCode()
                .contains("IF  FALSE THEN"));
    }

    @Test
    void minValueFixupRaisesProcessesInTheDuringAndAfterPfiles() throws IOException {
        Check minVal = new parameter_min_val(engine);
        FixupResult fixup = minVal.runFix(StandInRun.SOURCE_HOME, "ORCL", true);
        assertFalse(fixup.isRuntimeError(), fixup.getErrorMessage());

        // processes goes from 150 to 330, above the 300 minimum, while compatible and the comment
        // lines stay.
        List<String> raised = Arrays.asList("# autoupgrade pfile", "*.compatible='12.2.0'", "*.processes=330",
                "# DBUpgradeInspector[2024]");
        assertEquals(raised, Files.readAllLines(during.toPath()));
        assertEquals(raised, Files.readAllLines(after.toPath()));
        // The before pfile is still exactly PFILE.
        assertEquals(PFILE, Files.readAllLines(before.toPath()));
    }
}
