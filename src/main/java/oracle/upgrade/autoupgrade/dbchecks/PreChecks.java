/*
 * Runs the pre-upgrade checks for one job. The checks toolbox is set up and returns a database
 * inspector, and the pfile update and custom actions run. The action and gossip workers are then
 * started, and reports are generated from the inspector's steady data and the check list. Results
 * are scanned with the shared queue, and either execution errors (ERROR1316) or any pre-check
 * blocker (ERROR1303) fails the stage. The check status is recorded on every exit, and stopNow
 * marks a requested stop so that an interruption is reported as ERROR1314.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Pre Checks.
 * This class performs the pre-upgrade checks. The checks are defined
 * in @ChecksToolBox
 */

class PreChecks extends BackBone implements Checkable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final PFileActions pFileActions;
    private final ChecksToolBox checksToolBox;
    private final BlockingQueue<String> queue;
    /**
     * Set only by stopNow; decides whether an interruption without ERROR1302 in its message fails
     * with ERROR1314.
     */
    private boolean interruptedExternally = false;

    PreChecks(UpgradeConfig uc, UpgLogger logger, BlockingQueue<String> queue, int jobId) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        // The same PFileActions instance is handed to the toolbox and is used by
        // preUpgradeOnlyPfileActions.
        this.pFileActions = new PFileActions(uc, logger);

        this.checksToolBox = ChecksToolBox.createPreInstance(jobId, uc, logger, pFileActions);
        this.queue = queue;
    }

    public void executeChecks() throws AutoUpgException {
        try {
            // initialSetup must come first, since it supplies the inspector whose logs base and
            // steady data are used below.
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initialSetup();

            /**
             * Any pfile actions that must happen pre-upgrade must be added here
             */
            preUpgradeOnlyPfileActions();

            logger.info(lang.entxt("EXECUTING_CHECKS", uc.getDbName()));
            dbUpgradeInspector.setLogsBase(checksToolBox.getStageDirectory(Stage.PRECHECKS));

            checksToolBox.setModuleLoc(lang.txt("DBCHK_PREUPGRADE"));

            logger.info(lang.entxt("EXECUTING_COMMANDS", lang.entxt("DBCHK_PREUPGRADE")));
            checksToolBox.notifyProgress();
            checksToolBox.startActionWorker();
            checksToolBox.startGossipWorker();
            
            logger.info(lang.entxt("FINISHED_CHECKS", uc.getDbName()));
            checksToolBox.generateReports(ReportAssistant.newPreChecksAssistant(dbUpgradeInspector.getSteadyData(), checksToolBox.getCheckList(), uc, logger));

            // must evaluate the resulting files to retrieve the errors
            checksToolBox.scanResults(queue);
            // Analyze now the resulting data
            if (checksToolBox.isExecutionWithErrors()) {
                // Thrown inside the try, so it passes through the AutoUpgException handler below,
                // which records its message and rethrows it when the message contains ERROR1316.
                throw new AutoUpgException(Constants.ERROR1316);
            }
            // Any non-empty blocker text fails the stage. The status and the ERROR1303 message are
            // set here before the throw, and the handler below sets them again and rethrows.
            String nonFixables = checksToolBox.getPreCheckBlockers(checksToolBox.getCheckList());
            if (!nonFixables.equals("")) {
                checksToolBox.setExecStatus(1);
                checksToolBox.setMsgLoc(Constants.ERROR1303);
                logger.error(lang.entxt("FIXUPS_NON_FIXABLE", nonFixables), lang.txt("FIXUPS_NON_FIXABLE", nonFixables));
                throw new AutoUpgException(Constants.ERROR1303);
            }
        } catch (InterruptedException e) {
            checksToolBox.setExecStatus(1);
            // The null check is needed because an InterruptedException may carry no message. An
            // interruption matching neither branch leaves status 1 and returns normally after the
            // finally block.
            if (e.getMessage() != null && e.getMessage().contains(Constants.ERROR1302)) {
                checksToolBox.setMsgLoc(e.getMessage() + " " + lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                logger.error(lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()), e, lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                throw new AutoUpgException(Constants.ERROR1302);
            } else if (interruptedExternally) {
                logger.warn(lang.entxt("INTERRUPTED_CHECKS", uc.getDbName()), lang.txt("INTERRUPTED_CHECKS", uc.getDbName()));
                throw new AutoUpgException(Constants.ERROR1314);
            }
        } catch (AutoUpgException e) {
            checksToolBox.setExecStatus(1);
            checksToolBox.setMsgLoc(e.getMessage());
            if (e.getMessage() != null) {
                // Only these codes propagate; any other AutoUpgException is recorded, and the
                // method returns normally.
                if (e.getMessage().contains(Constants.ERROR1303) || e.getMessage().contains(Constants.ERROR1316) || e.getMessage().contains(Constants.ERROR1318)) {
                    throw e;
                }
            }
        } catch (Exception e) {
            checksToolBox.setExecStatus(1);
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.entxt("EXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1306);
        } finally {
            checksToolBox.setCheckStatus();
        }
    }

    @Override
    public ChecksToolBox getChecksToolBox() {
        return checksToolBox;
    }

    /**
     * PFile entries (update, custom)
     *
     * @throws Exception
     */
    private void preUpgradeOnlyPfileActions() throws Exception {
        pFileActions.updatePFiles();
        pFileActions.customPFiles();
    }

    @Override
    public void stopNow() {
        interruptedExternally = true;
        checksToolBox.stopNow();
    }
}
