package oracle.upgrade.autoupgrade.dbchecks;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <p>
 * AutoUpgChecks runs the database checks and fixups of a job for the stages PRECHECKS, PREFIXUPS, POSTCHECKS and
 * POSTFIXUPS.
 */
public final class AutoUpgChecks {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final BlockingQueue<String> queue;

    /**
     * Both flows stay null until a run creates them. killSwitch skips them while they are null.
     */
    private Checkable checksFlow = null;
    private Fixable fixFlow = null;

    /**
     * To prepare the required configuration for the execution.
     *
     * @param uc UpgradeConfig
     * @param logger UpgLogger
     * @param jobId int
     * @param queue BlockingQueue
     */
    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, int jobId, BlockingQueue<String> queue) {
        this.jobId = jobId;
        // logger and uc must be non-null. queue is not checked.
        this.logger = Objects.requireNonNull(logger);
        this.uc = Objects.requireNonNull(uc);
        this.queue = queue;
    }

    /**
     * Instantiate meta-data regarding checks then run the checks.
     *
     * @param stage Stage
     * @throws AutoUpgException AutoUpgException
     */
    public void runDBChecks(Stage stage) throws AutoUpgException {
        // Each call replaces any earlier checks flow.
        initChecksMeta(stage);
        checksFlow.executeChecks();
    }

    /**
     * Instantiate meta-data regarding checks.
     *
     * @param stage Stage
     */
    private void initChecksMeta(Stage stage) {
        Stage iStage;
        if (stage == Stage.PREFIXUPS || stage == Stage.PRECHECKS) {
            iStage = Stage.PRECHECKS;
        } else {
            iStage = Stage.POSTCHECKS;
        }
        // PREFIXUPS reuses the PRECHECKS checks flow.
        if (iStage == Stage.PRECHECKS) {
            checksFlow = new PreChecks(uc, logger, queue, jobId);
        } else if (iStage == Stage.POSTCHECKS) {
            checksFlow = new PostChecks(uc, logger, queue, jobId);
        } else {
            throw new IllegalArgumentException(stage.name());
        }
    }

    /**
     * Run the fixups of the given stage.
     *
     * @param stage Stage
     * @param checkListFile String
     * @throws AutoUpgException AutoUpgException
     */
    public void runDBFixups(Stage stage, String checkListFile) throws AutoUpgException {
        // A checks flow from an earlier runDBChecks is reused, so the fixups share its toolbox
        // with the inspector and results. A new one is built only when no checks ran on this
        // instance.
        if (checksFlow == null) {
            initChecksMeta(stage);
        }
        // Only PREFIXUPS and POSTFIXUPS are accepted. Any other stage throws before a fixups flow
        // is created.
        if (stage == Stage.PREFIXUPS) {
            fixFlow = new PreFixups(uc, logger, checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else if (stage == Stage.POSTFIXUPS) {
            fixFlow = new PostFixups(uc, logger, checkListFile, queue, jobId, checksFlow.getChecksToolBox());
        } else {
            throw new IllegalArgumentException(stage.name());
        }
        fixFlow.executeFixups();
    }

    /**
     * To stop the current task execution.
     */
    public void killSwitch() {
        if (checksFlow != null) {
            checksFlow.stopNow();
        }
        if (fixFlow != null) {
            fixFlow.stopNow();
        }
    }
}
