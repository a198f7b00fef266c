/*
 * Base for the conversion steps. It keeps the NonCDBToPDBBuilder the step was created with and
 * requires an action() that performs the step, declared to throw AutoUpgException.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public abstract class AbstractNonCDBToPDB{

    private final NonCDBToPDBBuilder nonCDBToPDB;

    public AbstractNonCDBToPDB(NonCDBToPDBBuilder nonCDBToPDB) {
        this.nonCDBToPDB = nonCDBToPDB;
    }

    public abstract void action() throws AutoUpgException;

    public NonCDBToPDBBuilder getNonCDBToNonCDBToPDBBuilder() {
        return nonCDBToPDB;
    }

}
