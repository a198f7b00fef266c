/*
 * Installs a Progress built from a one-database DEPLOY configuration into the ManageProgress
 * singleton, drives its job through the calls the stages make, and keeps the text of
 * progress.json. ProgressStatusRecovery then reads that file from the status directory and
 * installs a new Progress in the singleton; writing that one out must reproduce the kept text
 * exactly, and the recovered job must keep its number, current stage, stage list and the finished
 * count. The static AutoUpgMain.settings is swapped in and restored in finally.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.jobManager.kickoff.ProgressStatusRecovery;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.StagePrecheckProgress;
import oracle.upgrade.commons.pojos.StageProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * progress.json is written with Jackson and read back with javax.json when a run is resumed: what
 * is read back must be written again unchanged.
 */
class AutoJobProgressTest {

    @TempDir
    Path dir;

    /**
     * Reads the whole file as UTF-8 text, so the comparison also covers field order and
     * formatting.
     */
    private String progressJson() throws IOException {
        return new String(Files.readAllBytes(dir.resolve("progress.json")), StandardCharsets.UTF_8);
    }

    @Test
    void progressJsonRoundTrip() throws Exception {
        // A CDB named cdb1 with PDBs PDB1 and PDB2 and restoration YES; the stage list checked at
        // the end includes GRP.
        UpgradeConfig uc = new UpgradeConfigBuilder("cdb1", "cdb1", "12.2.0.1", "12.2.0", DeployMode.DEPLOY)
                .isCDB("YES").pdbs("PDB1,PDB2").isRestoration("YES").build();
        // The status directory is the temporary directory, where progress.json is read and
        // written.
        uc.addPath(Directories.STATUS_DIR.name(), dir.toString());
        Settings previous = AutoUpgMain.settings;
        AutoUpgMain.settings = new SettingsBuilder().setDepMode(DeployMode.DEPLOY)
                .setDbs(Collections.singletonList(uc)).create();
        try {
            roundTrip(new Progress(AutoUpgMain.settings));
        } finally {
            AutoUpgMain.settings = previous;
        }
    }

    private void roundTrip(Progress progress) throws Exception {
        // Installed first, so the singleton holds this Progress while the job calls below run.
        ManageProgress.getInstance().setProgress(progress);

        // A job that ran its first stages, through the calls the stages make.
        AutoJobProgress job = (AutoJobProgress) progress.getJob("CDB1");
        // The job is looked up as CDB1 here and as cdb1 after recovery, and both lookups find it.
        job.setJobNo(101);
        job.setCurrentStage(Stage.PREUPGRADE.name());
        ((StagePreUpgradeProgress) job.getStageProgress(Stage.PREUPGRADE.name()))
                .update(StagePreUpgradeProgress.PREUPGRADE_COMPLETED, "");
        job.setDBCheckStage(StagePrecheckProgress.PRECHECKS);
        // LinkedHashMap keeps insertion order, CDB$ROOT with 2 checks before PDB1 with 1.
        Map<String, Integer> checks = new LinkedHashMap<>();
        checks.put("CDB$ROOT", 2);
        checks.put("PDB1", 1);
        job.initChecks(checks);
        // One CDB$ROOT check runs and completes, one PDB1 check is left running, then a failure
        // and an error are recorded, so the file holds checks in several states.
        job.updatePDBChecksRun("CDB$ROOT", "AMD_EXISTS", StagePrecheckProgress.CHECK_RUNNING, "");
        job.updatePDBChecksRun("CDB$ROOT", "AMD_EXISTS", StagePrecheckProgress.CHECK_COMPLETED, "");
        job.updatePDBChecksRun("PDB1", "DICTIONARY_STATS", StagePrecheckProgress.CHECK_RUNNING, "");
        job.addCheckFailed("CDB$ROOT", "AMD_EXISTS", "");
        job.addCheckWithError("PDB1", "DICTIONARY_STATS", "ORA-01034");
        // The same for fixups: one planned for CDB$ROOT and recorded with an error.
        job.setFixupStage(Stage.PREFIXUPS);
        job.initFixups(Collections.singletonMap("CDB$ROOT", 1));
        job.addFixupWithError("CDB$ROOT", "AMD_EXISTS", "failed");
        job.setCurrentStage(Stage.GRP.name());
        ((StageGRPProgress) job.getStageProgress(Stage.GRP.name())).update(StageGRPProgress.GRP_RUNNING, "creating");
        job.setJobDone();
        // Taken after the last job call, as the reference text.
        String written = progressJson();

        new ProgressStatusRecovery(dir.toString(),
                new UpgLoggerBuilder(dir.toString()).newAppender("recovery.log").create()).recoverStatus();
        Progress recovered = ManageProgress.getInstance().getProgress();
        // A different object, so the equal text below comes from re-serialising the recovered
        // data.
        assertNotSame(progress, recovered);
        ManageProgress.getInstance().writeJsonStatus(dir.toString());
        assertEquals(written, progressJson());

        AutoJobProgress recoveredJob = (AutoJobProgress) recovered.getJob("cdb1");
        assertEquals(101, recoveredJob.getJobNo());
        assertEquals(Stage.GRP.name(), recoveredJob.getCurrentStage());
        // The full ordered stage list for a DEPLOY job with restoration, GRP between PRECHECKS and
        // PREFIXUPS, including stages that were never updated.
        assertEquals(Arrays.asList("PREUPGRADE", "PRECHECKS", "GRP", "PREFIXUPS", "DRAIN", "DBUPGRADE",
                "POSTCHECKS", "POSTFIXUPS", "POSTUPGRADE"),
                recoveredJob.getStages().stream().map(StageProgress::getStage).collect(Collectors.toList()));
        // setJobDone before the write is what makes the recovered Progress count one finished job.
        assertEquals(1, recovered.getTotalFinishedJobs());
    }
}
