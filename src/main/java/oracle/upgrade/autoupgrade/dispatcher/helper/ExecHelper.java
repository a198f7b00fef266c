package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The action of a stage that takes an argument, e.g. the stage to run checks or fixups for.
 *
 * @param <T> type of the argument
 */
@FunctionalInterface
interface ExecHelper<T> {

    void apply(T t) throws AutoUpgException;
}
