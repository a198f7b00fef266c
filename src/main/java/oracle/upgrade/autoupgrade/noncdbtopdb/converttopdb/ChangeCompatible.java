/*
 * Runs the compatible-setting step with two helpers built from the same builder. The OS helper's
 * changeCompatValueInPFile runs first, then the DB helper's changeCompatDB.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBOSHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class ChangeCompatible extends AbstractNonCDBToPDB {
    private final NonCDBToPDBOSHelper nonCDBToPDBOSHelper;
    private final NonCDBToPDBDBHelper nonCDBToPDBDBHelper;

    public ChangeCompatible(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        nonCDBToPDBOSHelper = new NonCDBToPDBOSHelper(nonCDBToPDBBuilder);
        nonCDBToPDBDBHelper = new NonCDBToPDBDBHelper(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        // If this call throws, changeCompatDB is not reached and the exception goes back to exec
        // in NonCDBToPDB.
        nonCDBToPDBOSHelper.changeCompatValueInPFile();
        nonCDBToPDBDBHelper.changeCompatDB();
    }
}
