/*
 * Step that calls describeDBtoXML on a DB helper created from the builder when the step is
 * constructed. Any AutoUpgException from that call propagates to exec.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBDBHelper;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBOSHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class PerformDescribe extends AbstractNonCDBToPDB {

    private final NonCDBToPDBOSHelper nonCDBToPDBOSHelper;
    private final NonCDBToPDBDBHelper nonCDBToPDBDBHelper;

    /**
     * Each new PerformDescribe creates its own OS helper and DB helper from the builder it
     * receives.
     */
    public PerformDescribe(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        this.nonCDBToPDBOSHelper = new NonCDBToPDBOSHelper(nonCDBToPDBBuilder);
        this.nonCDBToPDBDBHelper = new NonCDBToPDBDBHelper(nonCDBToPDBBuilder);
    }

    @Override
    public void action() throws AutoUpgException {
        nonCDBToPDBDBHelper.describeDBtoXML();
    }
}
