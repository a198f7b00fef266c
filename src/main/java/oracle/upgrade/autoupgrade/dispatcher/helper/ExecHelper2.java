package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The action of a stage that takes no argument.
 */
@FunctionalInterface
interface ExecHelper2 {

    void apply2() throws AutoUpgException;
}
