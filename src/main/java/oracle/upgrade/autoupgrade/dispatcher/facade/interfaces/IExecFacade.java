package oracle.upgrade.autoupgrade.dispatcher.facade.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A stage of a job, as run by ExecutionWrapper.
 */
public interface IExecFacade {

    /**
     * Runs the whole stage. A failure of the stage is thrown, not returned.
     *
     * @throws AutoUpgException if the stage fails
     */
    void executeStage() throws AutoUpgException;
}
