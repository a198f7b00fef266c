/*
 * Step that calls the DB helper's execNonCDBToPDBScript. The helper is built from the builder
 * stored by the base class, which is the one passed in.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class NonCDBToPDBSQL extends AbstractNonCDBToPDB {
    private final NonCDBToPDBDBHelper nonCDBToPDBDBHelper;

    public NonCDBToPDBSQL(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        nonCDBToPDBDBHelper = new NonCDBToPDBDBHelper(super.getNonCDBToNonCDBToPDBBuilder());
    }

    @Override
    public void action() throws AutoUpgException {
        // In both step lists this is the last step, so returning normally here ends the run.
        nonCDBToPDBDBHelper.execNonCDBToPDBScript();
    }
}
