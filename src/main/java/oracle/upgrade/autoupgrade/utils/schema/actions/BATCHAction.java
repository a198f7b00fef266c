/*
 * Wraps one configured batch-file action behind Executable, either for a single database
 * (UpgradeConfig) or globally (Settings). ActionsExecutor picks one of the four static factories.
 * The constructor resolves the before or after UserAction, and execute hands the script to
 * ScriptRunner.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Logic for running BATCH action.
 */
class BATCHAction implements Executable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean before;
    private final UserAction action;
    private final boolean global;
    private final Settings settings;

    /**
     * Each factory passes exactly one of uc and settings and leaves the other null, and global
     * says which one is read. A global instance given a null settings would therefore fail here
     * with a NullPointerException.
     */
    private BATCHAction(UpgradeConfig uc, Settings settings, UpgLogger logger,
                        boolean before, boolean global) {
        this.uc = uc;
        this.before = before;
        this.logger = logger;
        this.global = global;
        this.settings = settings;

        if (global) {
            if (before) {
                this.action = settings.getBeforeAction();
            } else {
                this.action = settings.getAfterAction();
            }
        } else {
            if (before) {
                this.action = uc.getBeforeAction();
            } else {
                this.action = uc.getAfterAction();
            }
        }
    }

    static BATCHAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new BATCHAction(uc, null, logger, true, false);
    }

    static BATCHAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new BATCHAction(uc, null, logger, false, false);
    }

    static BATCHAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new BATCHAction(null, settings, logger, true, true);
    }

    static BATCHAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new BATCHAction(null, settings, logger, false, true);
    }

    @Override
    public void execute() {
        if (global) {
            // cmd /c runs the script through the Windows command interpreter, which exits when the
            // script finishes. The overload chosen decides where the output log goes and whose
            // critical flag governs a launch failure.
            ScriptRunner.runScript(logger, before, settings,
                    Arrays.asList("cmd", "/c", action.getScript()));
        } else {
            ScriptRunner.runScript(logger, before, uc,
                    Arrays.asList("cmd", "/c", action.getScript()));
        }
    }
}
