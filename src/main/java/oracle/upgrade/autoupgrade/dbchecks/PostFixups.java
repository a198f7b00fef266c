/*
 * Runs the post-upgrade fixup stage for one job. The fixup toolbox applies the fixups under the
 * POSTFIXUPS directory. The inspector then reruns the post-upgrade checks so that what is still
 * present is evaluated as non-fixable, and an invalid-object table is created on the target for
 * the root and for each PDB name. Any failure sets exec status 1 and becomes an AutoUpgException
 * code, and setFixupStatus runs on every exit.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Fixups run after an upgrade.
 */
class PostFixups extends BackBone implements Fixable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;

    /**
     * Set only by stopNow; lets the InterruptedException handler tell a requested stop (ERROR1315)
     * from any other interruption (ERROR1300).
     */
    private boolean interruptedExternally = false;

    PostFixups(UpgradeConfig uc, UpgLogger logger, String checklistLocation, BlockingQueue<String> queue, int jobId, ChecksToolBox checksToolBox) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklistLocation;
        this.checksToolBox = checksToolBox;

        fixupsToolBox = FixesToolBox.createPostInstance(jobId, uc, logger);

        this.queue = queue;
    }

    public void executeFixups() throws AutoUpgException {
        try {
            checksToolBox.setStage(Stage.POSTFIXUPS);
            fixupsToolBox.executeFixups(uc.path(Directories.POSTFIXUPS_DIR.name()), queue, checklistLocation, checksToolBox);

            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initializeDBUI();
            dbUpgradeInspector.setLogsBase(uc.path(Directories.POSTFIXUPS_DIR.name()));

            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_POSTUPGRADE"));

            // Checks are rerun after the fixups, so only issues still present reach
            // evaluateNonFixables.
            Map<String, List<CheckResult>> fixupsListAfterFixes = dbUpgradeInspector.runPostUpgradeChecks();
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);
            Database database = Database.useTarget(logger, uc, Stage.POSTFIXUPS.name());
            // For a CDB the root is passed as CDB$ROOT; for a non-CDB the container is null, and
            // so is every call in the PDB loop below.
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT" : null, Stage.POSTFIXUPS);
            for (String container : uc.getPdbNamesList()) {
                database.createInvalidObjectTable(uc.isCdb()? container: null, Stage.POSTFIXUPS);

            }
        } catch (InterruptedException e) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            logger.error(lang.entxt("INTERRUPTED_FIXUPS", uc.getDbName()), e, lang.txt("INTERRUPTED_FIXUPS", uc.getDbName()));
            if (interruptedExternally) {
                throw new AutoUpgException(Constants.ERROR1315);
            }
            throw new AutoUpgException(Constants.ERROR1300);
        } catch (AutoUpgException ex) {
            fixupsToolBox.setExecStatus(1);
            fixupsToolBox.setMsgLoc(ex.getMessage() + " " + lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // Only these three codes propagate; any other AutoUpgException is kept in the status
            // and message, and the method then returns normally.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage().contains(Constants.ERROR1318)) {
                throw ex;
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getDbName()), e, lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            // Called on every exit path, including rethrows, after the status and message fields
            // above have been set.
            fixupsToolBox.setFixupStatus();
        }
    }

    @Override
    public void stopNow() {
        // The flag is set before the toolboxes are stopped so that, if stopping surfaces as an
        // InterruptedException in executeFixups, it maps to ERROR1315.
        interruptedExternally = true;
        checksToolBox.stopNow();
        fixupsToolBox.stopNow();
    }
}
