/*
 * Step that builds a Grp from the builder's config, logger and job id, with false as the last
 * argument, and calls dropGRP with the configured database name.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropGRP extends AbstractNonCDBToPDB {

    /**
     * A second reference to the builder, pointing to the same object the base class stores.
     */
    private final NonCDBToPDBBuilder nonCDBToPDBBuilder;

    public DropGRP(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        super(nonCDBToPDBBuilder);
        this.nonCDBToPDBBuilder = nonCDBToPDBBuilder;
    }

    @Override
    public void action() throws AutoUpgException {
        final UpgradeConfig uc = nonCDBToPDBBuilder.getUc();
        final Grp grp = new Grp(uc,
                nonCDBToPDBBuilder.getLogger()
                , nonCDBToPDBBuilder.getConvertJob(), false);
        // A failure here propagates to NonCDBToPDB.exec, so no later step runs.
        grp.dropGRP(uc.getDbName());
    }
}
