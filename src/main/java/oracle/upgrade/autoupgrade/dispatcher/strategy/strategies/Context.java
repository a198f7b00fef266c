package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Holds the strategy of a job and runs it.
 */
public class Context {

    /**
     * Null until setContext is called.
     */
    private IExecuteTask task;

    public void setContext(IExecuteTask task) {
        this.task = task;
    }

    public IExecuteTask getContext() {
        return task;
    }

    /**
     * Runs the strategy set last.
     *
     * @throws AutoUpgException if the strategy fails
     */
    public void executeCommand() throws AutoUpgException {
        task.exec();
    }
}
