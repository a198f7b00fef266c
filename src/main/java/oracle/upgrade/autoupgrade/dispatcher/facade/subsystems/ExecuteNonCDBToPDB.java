/*
 * Runs the non-CDB to PDB conversion stage for one job. It builds a NonCDBToPDB for the configured
 * database, marks the NONCDBTOPDB stage running, runs the conversion and marks the stage finished,
 * with each status carrying the database name. AutoUpgException failures are logged with the
 * exception and rethrown.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteNonCDBToPDB extends BackBone implements IExecFacade
{
        private final Language lang = Language.getInstance();
        private UpgradeConfig uc;
        private UpgLogger logger;
        /**
         * This field is kept alongside setJobId because executeStage builds a fresh conversion
         * object with the raw job id on every call, so no conversion state carries over between
         * runs.
         */
        private int jobId;

        public ExecuteNonCDBToPDB(UpgradeConfig uc, UpgLogger logger, int jobId) 
        {
                setJobId(jobId);
                this.uc = uc;
                this.logger = logger;
                this.jobId = jobId;
        }

        @Override
        public void executeStage() throws AutoUpgException
        {
                // We need to create a NonCDBToPDB instance for respective DB
                NonCDBToPDB nonCDBToPDB = new NonCDBToPDB(uc, logger, jobId);
                try
                {
                        updateAllFields(Stage.NONCDBTOPDB, Operation.EXECUTING, Status.RUNNING,
                                        uc.getDbName());
                        logger.info(lang.entxt("STARTING_NONCDB"));
                        nonCDBToPDB.executeNonCDBToPDB();
                        updateAllFields(Stage.NONCDBTOPDB, Operation.EXECUTING, Status.FINISHED,
                                        uc.getDbName());
                }
                catch (AutoUpgException e) 
                {
                        logger.error(lang.entxt("FINISH_NONCDB_ERROR", e.toString()), e);
                        throw e;
                }
                
                // Other exception types leave the try without this log and without the error log
                // above.
                logger.info(lang.entxt("FINISH_NONCDB_SUCCESSFULLY"));
        }
}
