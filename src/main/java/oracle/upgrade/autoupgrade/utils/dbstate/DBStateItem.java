package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.Serializable;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * One database setting that is changed on the source before the upgrade and set back on the
 * target after it. Items are serialized with their DBState, so the logger is transient and set
 * again with setLogger after reading them back.
 */
abstract class DBStateItem implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final UpgradeConfig upgcfg;
    protected transient UpgLogger logger;

    DBStateItem(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * Changes the setting on the source database.
     *
     * @return true if the setting was changed
     */
    abstract boolean fixStateOnSource();

    /**
     * Sets the saved value back on the target database.
     *
     * @return true if the setting was set back
     */
    abstract boolean resetStateOnTarget();

    void setLogger(UpgLogger logger) {
        this.logger = logger;
    }
}
