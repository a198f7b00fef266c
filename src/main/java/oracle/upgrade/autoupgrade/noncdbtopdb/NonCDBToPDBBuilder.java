/*
 * Holds the settings every conversion step reads and creates the step objects. NonCDBBuilder
 * gathers the job id, config, logger, step list, status manager and stage through chained setters,
 * and build() copies them into the final fields of a new NonCDBToPDBBuilder. Each step getter
 * returns a new step object bound to this builder, and the step reads its settings back through
 * the plain getters.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.List;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ChangeCompatible;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DropGRP;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NonCDBToPDBBuilder extends BackBone {
    private final int convertJob;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final List<NonCDBEnum> nonCdbEnum;
    private final ManageStatus manageStatus;
    private final Stage stage;

    /**
     * Private, so instances come from NonCDBBuilder.build(). A setter that was never called leaves
     * its field null, or 0 for the job id.
     */
    private NonCDBToPDBBuilder(NonCDBBuilder nonCDBBuilder) {
        convertJob = nonCDBBuilder.job;
        uc = nonCDBBuilder.uc;
        logger = nonCDBBuilder.logger;
        // Keeps the caller's list reference, so later removals from that list show through
        // getNonCDBEnum().
        nonCdbEnum = nonCDBBuilder.nonCdbEnum;
        manageStatus = nonCDBBuilder.manageStatus;
        stage = nonCDBBuilder.stage;
    }

    /**
     * Each setter returns this so the calls can be chained; calling a setter twice keeps the last
     * value.
     */
    public static class NonCDBBuilder {
        private int job;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private List<NonCDBEnum> nonCdbEnum;
        private ManageStatus manageStatus;
        private Stage stage;

        public NonCDBBuilder job(int job) {
            this.job = job;
            return this;
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public NonCDBBuilder nonCdbEnum(List<NonCDBEnum> nonCdbEnum) {
            this.nonCdbEnum = nonCdbEnum;
            return this;
        }

        public NonCDBBuilder manageStatus(ManageStatus manageStatus) {
            this.manageStatus = manageStatus;
            return this;
        }

        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            return this;
        }

        /**
         * Each call makes a new instance from the values set so far, so one NonCDBBuilder can
         * produce several instances.
         */
        public NonCDBToPDBBuilder build() {
            return new NonCDBToPDBBuilder(this);
        }
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public int getConvertJob() {
        return convertJob;
    }

    public ManageStatus getManageStatus() {
        return manageStatus;
    }

    public List<NonCDBEnum> getNonCDBEnum() {
        return nonCdbEnum;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Every step getter builds a new step object on each call, so no step object's fields carry
     * over between runs.
     */
    public DropGRP getDropGRP() {
        return new DropGRP(this);
    }

    public ChangeCompatible getChangeCompatible() {
        return new ChangeCompatible(this);
    }

    public PerformDescribe getPerformDescribe() {
        return new PerformDescribe(this);
    }

    public CheckPluginCompatibility getCheckPluginCompatibilyty() {
        return new CheckPluginCompatibility(this);
    }

    public CreatePluggableDatabase getCreatePluggableDatabase() {
        return new CreatePluggableDatabase(this);
    }

    public NonCDBToPDBSQL getNonCDBToPDBSQL() {
        return new NonCDBToPDBSQL(this);
    }
}
