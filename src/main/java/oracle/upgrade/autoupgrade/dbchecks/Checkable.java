/*
 * Contract for running checks and exposing their toolbox.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

interface Checkable extends Stoppable {

    void executeChecks() throws AutoUpgException;

    ChecksToolBox getChecksToolBox();

}
