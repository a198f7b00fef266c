/*
 * Step that calls the DB helper's checkPlugInCompat. The helper is built from the builder stored
 * by the base class, which is the object passed to the constructor.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CheckPluginCompatibility extends AbstractNonCDBToPDB {
    private final NonCDBToPDBDBHelper nonCDBToPDBDBHelper;

    public CheckPluginCompatibility(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        nonCDBToPDBDBHelper = new NonCDBToPDBDBHelper(super.getNonCDBToNonCDBToPDBBuilder());
    }

    @Override
    public void action() throws AutoUpgException {
        // An AutoUpgException thrown here stops the remaining steps in NonCDBToPDB.
        nonCDBToPDBDBHelper.checkPlugInCompat();
    }
}
