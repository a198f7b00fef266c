package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The work of a job in one deploy mode (a strategy run through Context).
 */
public interface IExecuteTask {

    /**
     * Runs the stages of the deploy mode.
     *
     * @throws AutoUpgException if a stage fails
     */
    void exec() throws AutoUpgException;
}
