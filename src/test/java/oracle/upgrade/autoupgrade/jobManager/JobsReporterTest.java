/*
 * Calls JobsReporter.calculateFinalStage for each deploy mode after installing, in the static
 * AutoUpgMain.settings, a configuration of two databases: ORCL with target CDB "N/A" and NCDB with
 * target CDB1. In DEPLOY mode the answer differs per database, POSTUPGRADE for ORCL and
 * NONCDBTOPDB for NCDB, so the named database's config matters as well as the mode.
 */
package oracle.upgrade.autoupgrade.jobManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.Test;

/**
 * The last stage of a job in each mode: a job that ends there has finished successfully.
 */
class JobsReporterTest {

    @Test
    void finalStageOfEachMode() {
        // Kept and put back in finally so a failed assertion still leaves the previous settings
        // for other tests.
        Settings saved = AutoUpgMain.settings;
        try {
            assertEquals(Stage.PRECHECKS, finalStage(DeployMode.ANALYZE, "ORCL"));
            assertEquals(Stage.PREFIXUPS, finalStage(DeployMode.FIXUPS, "ORCL"));
            assertEquals(Stage.POSTUPGRADE, finalStage(DeployMode.DEPLOY, "ORCL"));
            assertEquals(Stage.NONCDBTOPDB, finalStage(DeployMode.DEPLOY, "NCDB"));
            assertEquals(Stage.POSTFIXUPS, finalStage(DeployMode.UPGRADE, "ORCL"));
        } finally {
            AutoUpgMain.settings = saved;
        }
    }

    /**
     * Replaces the static settings on every call; both databases are always present and db only
     * picks whose config is looked up.
     */
    private static Stage finalStage(DeployMode mode, String db) {
        AutoUpgMain.settings = new SettingsBuilder().setDepMode(mode).setDbs(Arrays.asList(
                new UpgradeConfigBuilder("ORCL", "ORCL", "12.2.0.1.0", "12.2.0", mode).targetCdb("N/A").build(),
                new UpgradeConfigBuilder("NCDB", "NCDB", "12.2.0.1.0", "12.2.0", mode).targetCdb("CDB1").build()))
                .create();
        return JobsReporter.calculateFinalStage(db);
    }
}
