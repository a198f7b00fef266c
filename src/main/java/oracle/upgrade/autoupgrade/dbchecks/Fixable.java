/*
 * Contract for running fixups that can also be stopped.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

interface Fixable extends Stoppable {

    void executeFixups() throws AutoUpgException;

}
