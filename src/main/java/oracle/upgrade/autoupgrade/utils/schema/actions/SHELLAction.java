/*
 * Runs a configured shell action behind Executable, for one database or globally, as
 * ActionsExecutor selects through the four factories. The script is launched directly as a
 * program, with no interpreter placed in front of it. ScriptRunner chooses the log file and
 * applies the action's critical flag when the launch fails.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Collections;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Logic for running SHELL action.
 */
class SHELLAction implements Executable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean before;
    private final UserAction action;
    private final boolean global;
    private final Settings settings;

    /**
     * The before and global flags pick one of four UserActions: database before or after, and
     * global before or after. The fields keep the flags so execute calls the matching ScriptRunner
     * overload.
     */
    private SHELLAction(UpgradeConfig uc, Settings settings, UpgLogger logger,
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

    static SHELLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new SHELLAction(uc, null, logger, true, false);
    }

    static SHELLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new SHELLAction(uc, null, logger, false, false);
    }

    static SHELLAction globalBeforeAction(Settings settings, UpgLogger logger) {
        return new SHELLAction(null, settings, logger, true, true);
    }

    static SHELLAction globalAfterAction(Settings settings, UpgLogger logger) {
        return new SHELLAction(null, settings, logger, false, true);
    }

    @Override
    public void execute() {
        // A one-element list makes ProcessBuilder treat the whole script string as the program
        // path. It does not split the string into words, so the script itself must be launchable
        // as a program.
        if (global) {
            ScriptRunner.runScript(logger, before, settings,
                    Collections.singletonList(action.getScript()));
        } else {
            ScriptRunner.runScript(logger, before, uc,
                    Collections.singletonList(action.getScript()));
        }
    }
}
