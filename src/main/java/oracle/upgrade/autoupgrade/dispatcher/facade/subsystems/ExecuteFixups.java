/*
 * Runs database fixups for one job through AutoUpgChecks, against a checklist file. executeStage
 * picks the source database for the pre-fixup stage and the target otherwise, marks the stage as
 * preparing and names the job, then runs fixups only in deploy mode. For a container database in
 * deploy mode, the seed PDB is switched to read write around the fixups and, if the database is
 * still open afterwards, back to read only, with the open mode logged at each step. The
 * constructor leaves the stage null, so setStage supplies it before executeStage.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * This class will invoke AutoUpgChecks to run the database fixups
 * against a checklist file
 */
public class ExecuteFixups extends BackBone implements IExecFacade {
        private final Language lang = Language.getInstance();
        private UpgradeConfig uc;
        private AutoUpgChecks auto;
        private UpgLogger logger;
        private Stage stage;

        public ExecuteFixups(UpgradeConfig uc, AutoUpgChecks auto, int jobId, UpgLogger logger) 
        {
                setJobId(jobId);
                this.auto = auto;
                this.uc = uc;
                this.logger = logger;
        }

        @Override
        public void executeStage() throws AutoUpgException {
                Database database;
                // Any other value, including a null stage, selects the target database.
                if (stage == Stage.PREFIXUPS) {
                        database = Database.useSource(logger, uc, this.getJob().getStageName());
                } else {
                        database = Database.useTarget(logger, uc, this.getJob().getStageName());
                }

                updateAllFields(stage, Operation.PREPARING, Status.FINISHED,
                                lang.txt("STARTING_FIXUPS"));
                setName(uc.getDbName() + " FIXUPS");

                // Outside deploy mode neither branch runs, so the stage only receives the
                // preparing status and the job name.
                if (uc.isCdb() && AutoUpgMain.settings.isDeploy()) 
                {
                        // The seed's open mode is read before and after the change only so it can
                        // be logged.
                        DBOpenMode openMode =
                                        DispatcherDBHelper.checkOpenModeSeed(database, logger);
                        logger.info(lang.entxt("PDB_SEED_OPEN_BEFORE_RW", openMode));
                        DispatcherDBHelper.setReadWriteSeed(database, logger);
                        openMode = DispatcherDBHelper.checkOpenModeSeed(database, logger);
                        logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RW", openMode));
                        // An exception from runFixups propagates from here, before the check that
                        // would set the seed back to read only.
                        runFixups();
                        // The seed is returned to read only only when the database is open after
                        // the fixups.
                        if(database.isDBOpened(false))
                        {
                        DispatcherDBHelper.setReadOnlySeed(database, logger);
                        openMode = DispatcherDBHelper.checkOpenModeSeed(database, logger);
                        logger.info(lang.entxt("PDB_SEED_OPEN_AFTER_RO", openMode));
                        }
                } 
                else if (AutoUpgMain.settings.isDeploy()) 
                {
                        runFixups();
                }
        }

        private void runFixups() throws AutoUpgException {
                // Use the checklist from the job context unless one is
                // configured explicitly
                String ckFile = getJobContext(Parameters.CHECKLIST.val());

                // N/A means no checklist is configured: a configured path replaces the job context
                // value, while N/A keeps the job context value.
                if (!uc.getCheckListFile().equals("N/A")) {
                        ckFile = uc.getCheckListFile();
                }
                logger.info(lang.entxt("FIXUPS_CHECKLIST_FILE", ckFile),
                                lang.txt("FIXUPS_CHECKLIST_FILE", ckFile));
                try {
                        logger.info(lang.entxt("STARTING_FIXUPS"));
                        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING,
                                        lang.txt("STARTING_FIXUPS"));
                        auto.runDBFixups(stage, ckFile);
                        logger.info(lang.entxt("FIXUPS_SUCCESSFUL"));
                        // FINISHED is recorded only when runDBFixups returns; failures are logged
                        // and rethrown without a status change here.
                        updateAllFields(stage, Operation.EXECUTING, Status.FINISHED,
                                        lang.txt("FIXUPS_SUCCESSFUL"));
                } catch (AutoUpgException ex) {
                        logger.error(lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY"));
                        throw ex;
                } catch (Exception ex) {
                        logger.error(lang.entxt("DBFIXUPS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage()));
                        throw ex;
                }
        }

        public void setStage(Stage stage) {
                this.stage = stage;
        }
}
