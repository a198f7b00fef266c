/*
 * Gives callers one entry point per stage for a job: each execute method builds the matching
 * executor from the shared config, logger and job id and runs it, while killTask stops the stage
 * it is given. Checks use one long-lived ExecuteDbChecks so that killTask can reach the run in
 * progress, and the GRP executor is kept from executeGRP for the same reason; the other executors
 * are created fresh on each call. The analyze constructor has no AutoUpgrade and presets the
 * checks to PRECHECKS.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Tiny wrapper on top of the stage executors
 */
public class ExecutionWrapper {
    /**
     * Shared across every executeDbChecks call; setStage changes its stage before each run.
     */
    private final ExecuteDbChecks dbChecks;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final AutoUpgChecks auto;
    private final boolean isAnalyze;
    private final int jobId;
    /**
     * Null until executeGRP runs; while it is null, killTask skips the GRP kill.
     */
    private ExecuteGRP grp;

    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto,
                            AutoUpgrade autoUpgrade) {
        isAnalyze = false;
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
        dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger);
    }

    public ExecutionWrapper(UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto) {
        isAnalyze = true;
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = null;
        // PRECHECKS is set up front, but executeDbChecks still replaces it with the stage passed
        // in.
        dbChecks = new ExecuteDbChecks(uc, auto, jobId, logger, Stage.PRECHECKS);
    }

    public void executePreupgrade() throws AutoUpgException {
        ExecutePreupgrade preup = new ExecutePreupgrade(jobId, uc, logger);
        preup.executeStage();
    }

    public void executeDbChecks(Stage stage) throws AutoUpgException {
        dbChecks.setStage(stage);
        dbChecks.executeStage();
    }

    public void executeGRP() throws AutoUpgException {
        grp = new ExecuteGRP(uc, logger, jobId);
        grp.executeStage();
    }

    public void executeFixups(Stage stage) throws AutoUpgException {
        ExecuteFixups executeFixups = new ExecuteFixups(uc, auto, jobId, logger);
        executeFixups.setStage(stage);
        executeFixups.executeStage();
    }

    private ExecuteDrain drainInstance() {
        ExecuteDrain drain = new ExecuteDrain(uc, logger, jobId);
        return drain;
    }

    public void executeDrain() throws AutoUpgException {
        drainInstance().executeStage();
    }

    private ExecuteDbUpgrade dbUpgradeInstance() {
        ExecuteDbUpgrade dbUpgrade = new ExecuteDbUpgrade(uc, jobId, logger, autoUpgrade);
        return dbUpgrade;
    }

    public void executeDbUpgrade() throws AutoUpgException {
        dbUpgradeInstance().executeStage();
    }

    public void executePostUpgrade() throws AutoUpgException {
        ExecutePostUpgrade postUpgrade = new ExecutePostUpgrade(uc, logger, jobId);
        postUpgrade.executeStage();
    }

    public void executeNonCDBToPDB() throws AutoUpgException {
        ExecuteNonCDBToPDB nonCDBToPDB = new ExecuteNonCDBToPDB(uc, logger, jobId);
        nonCDBToPDB.executeStage();
    }

    public String killTask(Stage stage) throws AutoUpgException {
        // On Windows, any stage ordered at or after DRAIN first reinstates the Windows services
        // through a newly built ExecuteDrain. This happens even when the switch below then throws
        // for an unsupported stage.
        if (Constants.IS_WINDOWS && stage.getVal() >= Stage.DRAIN.getVal()) {
            drainInstance().reinstateWindowsServices();
        }
        switch (stage) {
            case PRECHECKS:
            case PREFIXUPS:
            case POSTCHECKS:
            case POSTFIXUPS:
                // All four check and fixup stages signal the AutoUpgChecks held by the shared
                // checks executor, since fixups run through the same object.
                dbChecks.killThread();
                break;
            case DBUPGRADE:
                // A new ExecuteDbUpgrade wraps the same AutoUpgrade given to the constructor, so
                // the abort reaches the running upgrade.
                dbUpgradeInstance().killUpgrade();
                break;
            case GRP:
                if (grp != null) {
                	grp.killSwitch();
                }
                break;
            default:
                // Any other stage, DRAIN included, is rejected with ERROR1605.
                throw new AutoUpgException(Constants.ERROR1605);
        }
        String processKilled = new StringBuilder(stage.toString())
                        .append(" ").append("process was killed successfully.").toString();
        return processKilled;
    }
}
