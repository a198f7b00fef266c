/*
 * Step that calls the DB helper's createPDB. The helper is built from the builder stored by the
 * base class, which is the one passed in.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class CreatePluggableDatabase extends AbstractNonCDBToPDB {
    private final NonCDBToPDBDBHelper nonCDBToPDBDBHelper;

    public CreatePluggableDatabase(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        nonCDBToPDBDBHelper = new NonCDBToPDBDBHelper(super.getNonCDBToNonCDBToPDBBuilder());
    }

    @Override
    public void action() throws AutoUpgException {
        // An AutoUpgException thrown here leaves this step in the pending list of NonCDBToPDB.
        nonCDBToPDBDBHelper.createPDB();
    }
}
