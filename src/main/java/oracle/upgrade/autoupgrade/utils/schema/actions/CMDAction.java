/*
 * Runs a configured CMD action behind Executable, for either one database's UpgradeConfig or the
 * global Settings. ActionsExecutor chooses between them through the four static factories. The
 * constructor fixes which UserAction, before or after, will run, and execute launches it as cmd /c
 * followed by the script, the same command BATCHAction builds.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Logic for running CMD action.
 */
class CMDAction implements Executable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean before;
    private final boolean global;
    private final UserAction action;
    private final Settings settings;

    private CMDAction(UpgradeConfig uc, Settings settings, UpgLogger logger,
                      boolean before, boolean global) {
        this.uc = uc;
        this.before = before;
        this.logger = logger;
        this.global = global;
        this.settings = settings;

        // The action is read once, at construction, so global must match whichever of uc or
        // settings the factory left non-null.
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

    static CMDAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new CMDAction(uc, null, logger, true, false);
    }

    static CMDAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new CMDAction(uc, null, logger, false, false);
    }

    static CMDAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new CMDAction(null, settings, logger, true, true);
    }

    static CMDAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new CMDAction(null, settings, logger, false, true);
    }

    @Override
    public void execute() {
        if (global) {
            // Passing settings rather than uc makes ScriptRunner write to the global
            // before_action_stdout.log or after_action_stdout.log. Otherwise it writes to the
            // database's preupgrade or postupgrade directory.
            ScriptRunner.runScript(logger, before, settings,
                    Arrays.asList("cmd", "/c", action.getScript()));
        } else {
            ScriptRunner.runScript(logger, before, uc,
                    Arrays.asList("cmd", "/c", action.getScript()));
        }
    }
}
