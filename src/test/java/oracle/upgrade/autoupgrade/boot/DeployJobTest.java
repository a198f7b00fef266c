/*
 * Runs three deploy scenarios. The first deploys ORCL and CDB1 without the console and checks
 * stages, the restore point, pfile edits, time zone, recompilation, the CONCURRENT preference,
 * actions of both kinds, network files, the dashboard and the cleanup of state files. The second
 * and third each run one ORCL job: one shows how a fatal error in the upgrade log stops the job in
 * the console, and the other how a critical before action that cannot run shows in stderr and the
 * progress file. The helpers find files under run.logs by a regular expression on their relative
 * path, so job ids need not be known.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploy runs from the start command against the stand-in: ORCL without restoration, time zone
 * upgrade or recompilation and with pfile edits, CDB1 with its restore point dropped at the end;
 * then a run whose upgrade log holds a fatal error, and one whose critical before action cannot run.
 */
class DeployJobTest {

    @TempDir
    Path dir;

    @Test
    void deploysANonCdbAndACdbThroughEveryStage() throws Exception {
        StandInRun run = new StandInRun(dir);
        // ORCL's data sets CONCURRENT to MANUAL, adds an underscore parameter for
        // remove_underscore_parameters to drop, and sets job_queue_processes for the
        // during-upgrade edit to delete.
        run.data("ORCL", "[database]", "concurrent = MANUAL", "[parameters]", "_fake_hidden_param = TRUE",
                "job_queue_processes = 40");
        // The four edit files drive the pfiles. The during pfile loses job_queue_processes and
        // gains open_cursors=1000, and the after pfile loses open_cursors and gets
        // job_queue_processes=20; each is asserted below.
        Files.write(dir.resolve("del_during.txt"), Arrays.asList("job_queue_processes"));
        Files.write(dir.resolve("add_during.txt"), Arrays.asList("open_cursors=1000"));
        Files.write(dir.resolve("del_after.txt"), Arrays.asList("open_cursors"));
        Files.write(dir.resolve("add_after.txt"), Arrays.asList("job_queue_processes=20"));
        // Shell scripts and SQL files are crossed between the databases, so both kinds of action
        // run both before and after.
        script("before.sh", "#!/bin/sh", "echo before-sh-output");
        script("after.sh", "#!/bin/sh", "echo after-sh-output");
        Files.write(dir.resolve("before.sql"), Arrays.asList("select 'before_sql_marker' from dual;"));
        Files.write(dir.resolve("after.sql"), Arrays.asList("select 'after_sql_marker' from dual;"));
        Path srcTns = Files.createDirectories(dir.resolve("src_tns"));
        Path tgtTns = Files.createDirectories(dir.resolve("tgt_tns"));
        // Only the source holds listener.ora and sqlnet.ora, and the target's tnsnames.ora already
        // has an OTHER entry. The later checks therefore show the files copied and the CDB1 entry
        // added with OTHER kept.
        Files.write(srcTns.resolve("listener.ora"), Arrays.asList("LISTENER =", "  (ADDRESS = (PROTOCOL = TCP)(PORT = 1521))"));
        Files.write(srcTns.resolve("sqlnet.ora"), Arrays.asList("NAMES.DIRECTORY_PATH= (TNSNAMES)"));
        Files.write(srcTns.resolve("tnsnames.ora"), Arrays.asList("CDB1 =", "  (DESCRIPTION = (SERVICE_NAME = cdb1))"));
        Files.write(tgtTns.resolve("tnsnames.ora"), Arrays.asList("OTHER =", "  (DESCRIPTION = (SERVICE_NAME = other))"));
        run.config(String.join("\n", run.database("upg1", "ORCL", "restoration=no", "timezone_upg=no", "run_utlrp=no",
                        "remove_underscore_parameters=yes", "del_during_upgrade_pfile=" + dir.resolve("del_during.txt"),
                        "add_during_upgrade_pfile=" + dir.resolve("add_during.txt"),
                        "del_after_upgrade_pfile=" + dir.resolve("del_after.txt"),
                        "add_after_upgrade_pfile=" + dir.resolve("add_after.txt"),
                        "before_action=" + dir.resolve("before.sh"), "after_action=" + dir.resolve("after.sql"))),
                String.join("\n", run.database("upg2", "CDB1", "drop_grp_after_upgrade=yes",
                        "source_tns_admin_dir=" + srcTns, "target_tns_admin_dir=" + tgtTns,
                        "before_action=" + dir.resolve("before.sql"), "after_action=" + dir.resolve("after.sh"))));
        run.run("-config", "run.cfg", "-mode", "deploy", "-noconsole");

        assertEquals(0, run.exitCode(), run.out() + run.err());
        assertTrue(run.out().contains("Finished successfully: 2"), run.out());

        // Stages: no GRP without restoration; CDB1 creates its restore point and drops it at the end
        String orclLog = run.jobLog("ORCL/\\d+");
        String cdbLog = run.jobLog("CDB1/\\d+");
        // With restoration=no, ORCL's stage table has no GRP row, yet the job still reaches
        // POSTUPGRADE.
        assertTrue(orclLog.contains("POSTUPGRADE    <1 min") && !orclLog.contains("    GRP    "), orclLog);
        assertTrue(cdbLog.contains("CREATE RESTORE POINT AUTOUPGRADE_221145114461854_CDB1 GUARANTEE FLASHBACK DATABASE"));
        // CDB1's restore point was created, but drop_grp_after_upgrade=yes removes it, so no
        // AUTOUPGRADE name remains.
        assertFalse(run.sql(StandInRun.TARGET_HOME, "CDB1", "select name from v$restore_point;").contains("AUTOUPGRADE"));
        for (String sid : new String[] {"ORCL", "CDB1"}) {
            assertTrue(run.sql(StandInRun.TARGET_HOME, sid, "select status from v$instance;").contains("OPEN\n"), sid);
        }

        // Pfiles: the during pfile, kept for the restarts as catctl's, and the after pfile with their edits
        String during = read(run, "ORCL/temp/during_upgrade_pfile_ORCL.ora");
        String after = read(run, "ORCL/temp/after_upgrade_pfile_ORCL.ora");
        assertTrue(during.contains("open_cursors=1000") && !during.contains("job_queue_processes")
                && !during.contains("_fake_hidden_param"), during);
        assertTrue(after.contains("job_queue_processes=20") && !after.contains("open_cursors")
                && !after.contains("_fake_hidden_param"), after);
        assertTrue(read(run, "ORCL/temp/before_upgrade_pfile_ORCL.ora").contains("_fake_hidden_param"));
        // The copy kept for the driver's restarts must equal the during pfile exactly.
        assertEquals(during, read(run, "ORCL/\\d+/dbupgrade/during_upgrade_pfile_catctl.ora"));
        // The job log must show the instance started in upgrade mode with the during pfile, and an
        // spfile created afterwards.
        assertTrue(orclLog.contains("startup upgrade pfile='" + run.logs.resolve("ORCL/temp/during_upgrade_pfile_ORCL.ora"))
                && orclLog.contains("CREATE SPFILE="), orclLog);

        // Time zone and recompilation only where asked; the CONCURRENT preference set off and back
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "select version from v$timezone_file;").contains(" 26\n"));
        assertTrue(run.sql(StandInRun.TARGET_HOME, "CDB1", "select version from v$timezone_file;").contains(" 32\n"));
        // run_utlrp=no means autocompile files exist only for CDB1.
        assertTrue(paths(run, "CDB1/\\d+/dbupgrade/cdb1_autocompile.*") > 0
                && paths(run, "ORCL/\\d+/dbupgrade/orcl_autocompile.*") == 0);
        // The drain log shows CONCURRENT turned OFF during the job, and the query afterwards finds
        // MANUAL restored.
        assertTrue(read(run, "ORCL/\\d+/drain/drain_orcl.log").contains("to OFF"));
        assertTrue(run.sql(StandInRun.TARGET_HOME, "ORCL", "SELECT UPPER(DBMS_STATS.GET_PREFS('CONCURRENT')) FROM dual;")
                .contains("MANUAL"));

        // Actions, network files
        assertTrue(read(run, "ORCL/\\d+/preupgrade/action_stdout.log").contains("before-sh-output"));
        assertTrue(read(run, "ORCL/\\d+/postupgrade/action_stdout.log").contains("after_sql_marker"));
        assertTrue(read(run, "CDB1/\\d+/preupgrade/action_stdout.log").contains("before_sql_marker"));
        assertTrue(read(run, "CDB1/\\d+/postupgrade/action_stdout.log").contains("after-sh-output"));
        String tnsnames = new String(Files.readAllBytes(tgtTns.resolve("tnsnames.ora")), StandardCharsets.UTF_8);
        assertTrue(tnsnames.contains("OTHER =") && tnsnames.contains("CDB1 ="), tnsnames);
        assertTrue(Files.exists(tgtTns.resolve("listener.ora")) && Files.exists(tgtTns.resolve("sqlnet.ora")));

        // The dashboard; the state files are gone once every job succeeded
        String state = run.read("auto/state.html");
        assertTrue(state.contains("<td>ORCL</td><td>POSTUPGRADE</td><td>STOPPED</td><td>FINISHED</td>"), state);
        // After every job succeeded, config_files holds only jobid.ser; the list must equal
        // exactly that one name.
        try (Stream<Path> files = Files.list(run.logs.resolve("cfgtoollogs/upgrade/auto/config_files"))) {
            assertEquals(Arrays.asList("jobid.ser"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
        }
    }

    @Test
    void aFatalErrorInTheUpgradeLogStopsTheJob() throws Exception {
        StandInRun run = new StandInRun(dir);
        // A duration of 30 and an ORA-00600 error give time to watch the percentage monitor before
        // the error stops the job.
        run.data("ORCL", "[upgrade]", "duration = 30",
                "error = ORA-00600: internal error code, arguments: [kqlnrc_1], [], []");
        run.config(String.join("\n", run.database("upg1", "ORCL")));
        run.start("-config", "run.cfg", "-mode", "deploy");
        run.await("upg> ");

        // The phase and percentage monitor while catctl runs
        String status = run.command("status -job 100");
        // Polls up to 180 times, a second apart, until a percentage appears; only then are the
        // stage and the container table checked.
        for (int i = 0; i < 180 && !status.contains("% complete"); i++) {
            Thread.sleep(1000);
            status = run.command("status -job 100");
        }
        assertTrue(status.contains("Stage           : DBUPGRADE") && status.contains("|CONTAINER|PERCENTAGE")
                && status.contains("|ORCL     |"), status);

        String lsj = run.command("lsj");
        // Polls the same way until the job is in ERROR, which it must reach in DBUPGRADE with
        // UPG-1400.
        for (int i = 0; i < 180 && !lsj.contains("|ERROR"); i++) {
            Thread.sleep(1000);
            lsj = run.command("lsj");
        }
        assertTrue(lsj.contains("|ORCL   |DBUPGRADE|STOPPED  |ERROR") && lsj.contains("|UPG-1400"), lsj);
        String log = run.jobLog("ORCL/100");
        assertTrue(log.contains("Reason: ORA-00600: internal error code") && log.contains("[UPG-1400]"), log);
        // Exit asks for confirmation, and the exit code is 1 because the job failed.
        run.send("exit").await("Are you sure you want to exit? [y/N]").send("y").finish();
        assertEquals(1, run.exitCode(), run.out() + run.err());
    }

    @Test
    void aCriticalBeforeActionThatCannotRunStopsTheJob() throws Exception {
        StandInRun run = new StandInRun(dir);
        // before.sh holds only a shebang and is not made executable, and the trailing Y marks the
        // action critical, so the job must stop in PREUPGRADE with UPG-1901.
        Files.write(dir.resolve("before.sh"), Arrays.asList("#!/bin/sh"));
        run.config(run.database("upg1", "ORCL", "before_action=" + dir.resolve("before.sh") + " Y"));
        run.run("-config", "run.cfg", "-mode", "deploy", "-noconsole");

        assertEquals(1, run.exitCode(), run.out() + run.err());
        assertTrue(run.err().contains("Stage     : PREUPGRADE") && run.err().contains("[UPG-1901]"), run.err());
        // The stage's progress keeps the error
        String progress = run.read("status/progress.json");
        // The error is recorded in additionalInfo of progress.json as well as in stderr.
        assertTrue(progress.contains("\"additionalInfo\" : \"AutoUpgException [UPG-1901]\""), progress);
    }

    private void script(String name, String... lines) throws IOException {
        // setExecutable must succeed so the actions fail or pass only for the reasons each test
        // sets up.
        assertTrue(Files.write(dir.resolve(name), Arrays.asList(lines)).toFile().setExecutable(true));
    }

    /** Number of files under the run's logs whose path there matches the regular expression. */
    private static long paths(StandInRun run, String regex) throws IOException {
        return matching(run, regex).size();
    }

    /** The content of the one file under the run's logs whose path there matches the regular expression. */
    private static String read(StandInRun run, String regex) throws IOException {
        List<Path> found = matching(run, regex);
        assertEquals(1, found.size(), regex + ": " + found);
        return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
    }

    /**
     * Walks the whole logs tree and applies matches(), which needs the entire relative path to
     * match, to each path relative to run.logs as Path.toString gives it.
     */
    private static List<Path> matching(StandInRun run, String regex) throws IOException {
        try (Stream<Path> all = Files.walk(run.logs)) {
            return all.filter(p -> run.logs.relativize(p).toString().matches(regex)).collect(Collectors.toList());
        }
    }
}
