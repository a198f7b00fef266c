/*
 * Lets a running stage be asked to stop through stopNow.
 */
package oracle.upgrade.autoupgrade.dbchecks;

interface Stoppable {
    void stopNow();
}
