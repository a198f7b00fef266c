/*
 * Runs a configured PowerShell action behind Executable, scoped either to one database through
 * UpgradeConfig or to the whole run through Settings. ActionsExecutor reaches it through the four
 * static factories, which differ only in the before and global flags. The constructor picks the
 * matching UserAction once, and execute passes its script to ScriptRunner for launching and
 * logging.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.util.Arrays;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Logic for running PowerShell action.
 */
class POWERSHELLAction implements Executable {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean before;
    private final UserAction action;
    private final boolean global;
    private final Settings settings;

    /**
     * settings is null for per-database instances and uc is null for global ones. Only the source
     * named by global is dereferenced, both here and in execute.
     */
    private POWERSHELLAction(UpgradeConfig uc, Settings settings,
                             UpgLogger logger, boolean before, boolean global) {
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

    static POWERSHELLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new POWERSHELLAction(uc, null, logger, true, false);
    }

    static POWERSHELLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new POWERSHELLAction(uc, null, logger, false, false);
    }

    static POWERSHELLAction globalBeforeAction(Settings settings,
                                               UpgLogger logger) {
        return new POWERSHELLAction(null, settings, logger, true, true);
    }

    static POWERSHELLAction globalAfterAction(Settings settings,
                                              UpgLogger logger) {
        return new POWERSHELLAction(null, settings, logger, false, true);
    }

    @Override
    public void execute() {
        if (global) {
            // The script string is given to powershell.exe as its single argument, with no extra
            // switches. ScriptRunner then merges stderr into stdout and logs both.
            ScriptRunner.runScript(logger, before, settings,
                    Arrays.asList("powershell.exe", action.getScript()));
        } else {
            ScriptRunner.runScript(logger, before, uc,
                    Arrays.asList("powershell.exe", action.getScript()));
        }
    }
}
