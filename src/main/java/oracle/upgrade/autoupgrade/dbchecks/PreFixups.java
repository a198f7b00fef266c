/*
 * Runs the pre-upgrade fixup stage for one job, using a checks toolbox supplied by the caller.
 * Fixups under the PREFIXUPS directory are applied, and the pre-upgrade checks are rerun through
 * the inspector to evaluate what cannot be fixed. An invalid-object table is then created on the
 * source database for the root and for each PDB name. Any failure sets exec status 1 and becomes
 * an AutoUpgException code, and setFixupStatus runs on every exit. stopNow stops both toolboxes
 * and marks the stop as requested.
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
 * Prefixups.
 * Fixups run before an upgrade.
 */
class PreFixups extends BackBone implements Fixable, Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String checklistLocation;
    private final ChecksToolBox checksToolBox;
    private final FixesToolBox fixupsToolBox;
    private final BlockingQueue<String> queue;

    /**
     * Set by stopNow; an InterruptedException then fails with ERROR1315 instead of ERROR1300.
     */
    private boolean interruptedExternally = false;

    PreFixups(UpgradeConfig uc, UpgLogger logger, String checklist, BlockingQueue<String> queue, int jobId, ChecksToolBox toolBox) {
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
        this.checklistLocation = checklist;
        this.checksToolBox = toolBox;
        this.fixupsToolBox = FixesToolBox.createPreInstance(jobId, uc, logger);
        this.queue = queue;
    }

    public void executeFixups() throws AutoUpgException {
        try {
            // The stage is set on the shared toolbox before that toolbox is handed to the fixups.
            checksToolBox.setStage(Stage.PREFIXUPS);

            fixupsToolBox.executeFixups(uc.path(Directories.PREFIXUPS_DIR.name()), queue, checklistLocation, checksToolBox);

            // The inspector is initialized only after the fixups finish, and its logs go to the
            // same PREFIXUPS directory.
            DBUpgradeInspector dbUpgradeInspector = checksToolBox.initializeDBUI();
            dbUpgradeInspector.setLogsBase(uc.path(Directories.PREFIXUPS_DIR.name()));

            // Execute rest of pre upgrade checks
            fixupsToolBox.setModuleLoc(lang.txt("DBFIX_PREUPGRADE"));

            Map<String, List<CheckResult>> fixupsListAfterFixes = dbUpgradeInspector.runPreUpgradeChecks();
            fixupsToolBox.evaluateNonFixables(fixupsListAfterFixes, checksToolBox);
            // Uses the source database. For a non-CDB, the root call and every call in the PDB
            // loop pass a null container.
            Database database = Database.useSource(logger, uc, Stage.PREFIXUPS.name());
            database.createInvalidObjectTable(uc.isCdb() ? "CDB$ROOT": null, Stage.PREFIXUPS);
            for (String container : uc.getPdbNamesList()) {
                database.createInvalidObjectTable(uc.isCdb()? container: null, Stage.PREFIXUPS);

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
            // ERROR1312, ERROR1316 and ERROR1318 propagate; other codes leave status 1 and the
            // message with a not-completed note, and the method returns.
            if (ex.getMessage().contains(Constants.ERROR1312) || ex.getMessage().contains(Constants.ERROR1316) || ex.getMessage().contains(Constants.ERROR1318)) {
                throw ex;
            }
        } catch (Exception e) {
            fixupsToolBox.setExecStatus(1);
            logger.error(lang.entxt("FIXUPS_NOT_COMPLETED", uc.getDbName()), e, lang.txt("FIXUPS_NOT_COMPLETED", uc.getDbName()));
            // Anything unexpected is logged with its cause and replaced by ERROR1301.
            throw new AutoUpgException(Constants.ERROR1301);
        } finally {
            fixupsToolBox.setFixupStatus();
        }
    }

    @Override
    public void stopNow() {
        interruptedExternally = true;
        checksToolBox.stopNow();
        fixupsToolBox.stopNow();
    }
}
