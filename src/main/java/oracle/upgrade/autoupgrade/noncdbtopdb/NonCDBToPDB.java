/*
 * Runs the conversion steps of one job in a set order, handing each step to a step object made by
 * NonCDBToPDBBuilder. The constructor chooses the step list and sets the job's progress stage.
 * executeNonCDBToPDB then creates a per-database log and the builder, and passes each step to
 * exec. exec wraps each step in start and end status messages and log lines. Completed steps are
 * removed from the list even when a later step fails, so calling executeNonCDBToPDB again on the
 * same object starts at the step that failed.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NonCDBToPDB extends BackBone {
    private final Language lang = Language.getInstance();
    private NonCDBToPDBBuilder nonCDBToPDBBuilder;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    /**
     * Steps still to run. The builder receives this same list by reference, and completed steps
     * are removed from it after each run.
     */
    private List<NonCDBEnum> nonCDBEnumList;
    private final AutoJobProgress progress;

    public NonCDBToPDB(UpgradeConfig uc, UpgLogger logger
            , int jobId) {
        setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        manageStatus = ManageStatus.getInstance();
        // When isSameVerCnvCDB() is true and the source home does not start with "11", DROPGRP and
        // CHANGECOMPATIBLE are left out, giving four steps; otherwise six run. Each list is copied
        // into an ArrayList because removeAll on the fixed-size list from Arrays.asList would
        // throw UnsupportedOperationException.
        if (getJob().isSameVerCnvCDB() && !uc.getSourceHome().startsWith("11")) {
            nonCDBEnumList
                    = new ArrayList<>(Arrays.asList(NonCDBEnum.DESCRIBE, NonCDBEnum.CHECKPLUGIN
                    , NonCDBEnum.CREATEPDB, NonCDBEnum.NONCDBTOPDB));
        } else {
            nonCDBEnumList
                    = new ArrayList<>(Arrays.asList(NonCDBEnum.DROPGRP, NonCDBEnum.CHANGECOMPATIBLE
                    , NonCDBEnum.DESCRIBE, NonCDBEnum.CHECKPLUGIN, NonCDBEnum.CREATEPDB, NonCDBEnum.NONCDBTOPDB));
        }
        // Finds this database's progress entry by its name and marks the stage when the object is
        // built, before any step runs.
        this.progress  = (AutoJobProgress) manageStatus.getManageProgress().getProgress().getJob(uc.getDbName());
        progress.setCurrentStage(Stage.NONCDBTOPDB.name());
    }

    public void executeNonCDBToPDB() throws AutoUpgException {
        // The appender lowercases the name, so database DB1 gives noncdb_to_pdb_db1.log under the
        // NONCDB_TO_PDB_DIR path. That log copies the job logger's debug setting.
        final String lName = "noncdb_to_pdb_" + uc.getDbName() + ".log";
        final UpgLogger nonCDBToPDBLogger = new UpgLoggerBuilder(uc.path(Directories.NONCDB_TO_PDB_DIR.name())).newAppender(lName.toLowerCase()).debug(logger.isDebug()).create();
        // A new builder is made on each call, but it holds the same step list object rather than a
        // copy.
        nonCDBToPDBBuilder = new NonCDBToPDBBuilder.NonCDBBuilder()
                .nonCdbEnum(nonCDBEnumList)
                .job(getJob().getJobId())
                .logger(nonCDBToPDBLogger)
                .manageStatus(manageStatus)
                .uc(uc)
                .stage(Stage.NONCDBTOPDB)
                .build();

        final List<NonCDBEnum> removeList = new ArrayList<>();
        try {
            // A step is added to removeList only after exec returns, so a step that throws stays
            // in nonCDBEnumList.
            for (NonCDBEnum nonCDBEnum : nonCDBEnumList) {
                exec(nonCDBEnum);
                removeList.add(nonCDBEnum);
            }
        } catch (AutoUpgException aex) {
            throw aex;
        } finally {
            // Runs on both success and failure. Removal waits until after the loop because
            // removing from nonCDBEnumList while iterating it would throw
            // ConcurrentModificationException.
            this.nonCDBEnumList.removeAll(removeList);
        }
    }

    /**
     * Handles one step. Each branch posts a start message through updateMessage and the logger,
     * gets a new step object from the builder, calls action(), and then posts the end message. If
     * action() throws, the end message is skipped and the exception reaches executeNonCDBToPDB.
     */
    private void exec(NonCDBEnum task) throws AutoUpgException {
        logger.info(lang.entxt("STARTING_TASK", task.name()));
        if (NonCDBEnum.DROPGRP == task) {
            /**
             * DROP GRP POINT
             */
            updateMessage(lang.txt("STARTING_DROP_OF_GRP"));
            logger.info(lang.txt("STARTING_DROP_OF_GRP"));
            nonCDBToPDBBuilder.getDropGRP().action();
            updateMessage(lang.txt("END_DROP_OF_GRP"));
            logger.info(lang.txt("END_DROP_OF_GRP"));
        } else if (NonCDBEnum.CHANGECOMPATIBLE == task) {
            /**
             * CHANGE COMPATIBLE POINT
             */
            updateMessage(lang.txt("CHANGING_COMPATIBLE"));
            logger.info(lang.txt("CHANGING_COMPATIBLE"));
            nonCDBToPDBBuilder.getChangeCompatible().action();
            updateMessage(lang.txt("END_COMPATIBLE"));
            logger.info(lang.txt("END_COMPATIBLE"));
        } else if (NonCDBEnum.DESCRIBE == task) {
            /**
             * EXECUTING DESCRIBE POINT
             */
            updateMessage(lang.txt("EXECUTING_DESCRIBE"));
            logger.info(lang.txt("EXECUTING_DESCRIBE"));
            nonCDBToPDBBuilder.getPerformDescribe().action();
            updateMessage(lang.txt("END_DESCRIBE"));
            logger.info(lang.txt("END_DESCRIBE"));
        } else if (NonCDBEnum.CHECKPLUGIN == task) {
            /**
             * CHECK PLUGIN IN COMPATIBILITY POINT
             */
            updateMessage(lang.txt("CHECK_PLUG_IN_MSG"));
            logger.info(lang.txt("CHECK_PLUG_IN_MSG"));
            nonCDBToPDBBuilder.getCheckPluginCompatibilyty().action();
            updateMessage(lang.txt("END_PLUG_IN_MSG"));
            logger.info(lang.txt("END_PLUG_IN_MSG"));
        } else if (NonCDBEnum.CREATEPDB == task) {
            /**
             * CREATING PDB POINT
             */
            updateMessage(lang.txt("CREATE_PDB"));
            logger.info(lang.txt("CREATE_PDB"));
            nonCDBToPDBBuilder.getCreatePluggableDatabase().action();
            updateMessage(lang.txt("END_CREATE_PDB"));
            logger.info(lang.txt("END_CREATE_PDB"));
        } else if (NonCDBEnum.NONCDBTOPDB == task) {
            /**
             * EXECUTING SCRIPT POINT
             */
            updateMessage(lang.txt("EXECUTING_NCDB"));
            logger.info(lang.txt("EXECUTING_NCDB"));
            nonCDBToPDBBuilder.getNonCDBToPDBSQL().action();
            updateMessage(lang.txt("END_NCDB"));
            logger.info(lang.txt("END_NCDB"));
        }
    }
}
