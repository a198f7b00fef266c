package oracle.upgrade.autoupgrade.utils.schema.actions;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Facility to the creation and execution of user actions.
 */
public final class ActionsExecutor {
    /**
     * Language instance.
     */
    private final Language lang;

    /**
     * Only the static entry points are used; no instance is ever created outside this class.
     */
    private ActionsExecutor() {
        this.lang = Language.getInstance();
    }

    /**
     * This enumeration contains the two different moments on which this
     * {@link ActionsExecutor} can be executed.
     */
    private enum Moment {
        /**
         * Chooses whether the before or the after action of a config is built and run.
         */
        BEFORE, AFTER
    }

    /**
     * Run the action that should be ran <b>BEFORE</b> the upgrade of all
     * containers.
     *
     * @param uc     config instance
     * @param logger logger instance
     * @throws IllegalStateException on execution fail
     */
    public static void runBeforeAction(UpgradeConfig uc, UpgLogger logger)
            throws IllegalStateException {

        // An undefined action does nothing, so newExecutable is never reached for it and needs no
        // case for it.
        if (uc.getBeforeAction().isUndefined()) {
            return;
        }

        Executable executable = newExecutable(uc, logger, Moment.BEFORE);
        executable.execute();
    }

    /**
     * Run the action that should be ran <b>AFTER</b> the upgrade of all
     * containers.
     *
     * @param uc     config instance
     * @param logger logger instance
     * @throws IllegalStateException on execution fail
     */
    public static void runAfterAction(UpgradeConfig uc, UpgLogger logger)
            throws IllegalStateException {

        if (uc.getAfterAction().isUndefined()) {
            return;
        }

        Executable executable = newExecutable(uc, logger, Moment.AFTER);
        executable.execute();
    }

    /**
     * Builds the per-database runner for the given moment. The type is read from the same action
     * the runner later loads itself, so the two always agree.
     */
    private static Executable newExecutable(UpgradeConfig uc, UpgLogger logger,
                                            Moment moment) {
        Language lang = Language.getInstance();
        UserAction action;

        if (moment == Moment.BEFORE) {
            action = uc.getBeforeAction();
        } else {
            action = uc.getAfterAction();
        }

        switch (action.getActionType()) {
        case CMD:
            if (moment == Moment.BEFORE) {
                return CMDAction.beforeAction(uc, logger);
            } else {
                return CMDAction.afterAction(uc, logger);
            }
        case SQL:
            if (moment == Moment.BEFORE) {
                return SQLAction.beforeAction(uc, logger);
            } else {
                return SQLAction.afterAction(uc, logger);
            }
        case BATCH:
            if (moment == Moment.BEFORE) {
                return BATCHAction.beforeAction(uc, logger);
            } else {
                return BATCHAction.afterAction(uc, logger);
            }
        case SHELL:
            if (moment == Moment.BEFORE) {
                return SHELLAction.beforeAction(uc, logger);
            } else {
                return SHELLAction.afterAction(uc, logger);
            }
        case POWERSHELL:
            if (moment == Moment.BEFORE) {
                return POWERSHELLAction.beforeAction(uc, logger);
            } else {
                return POWERSHELLAction.afterAction(uc, logger);
            }
        // Any action type without a case here is reported with its script text. It fails with
        // IllegalArgumentException, not the IllegalStateException used when a run fails.
        default:
            throw new IllegalArgumentException(
                    lang.txt("AE_M2", action.getScript()));
        }
    }

    /**
     * Builds the runner for the actions held in the global settings. These write their own log
     * files and need no database config.
     */
    private static Executable newGlobalExecutable(Settings settings,
                                                  UpgLogger logger,
                                                  Moment moment) {
        Language lang = Language.getInstance();
        UserAction action;

        if (moment == Moment.BEFORE) {
            action = settings.getBeforeAction();
        } else {
            action = settings.getAfterAction();
        }

        // SQL has no case here because SQLAction has no global factory. A global SQL action
        // therefore reaches the default branch and throws.
        switch (action.getActionType()) {
        case CMD:
            if (moment == Moment.BEFORE) {
                return CMDAction.globalBeforeAction(settings, logger);
            } else {
                return CMDAction.globalAfterAction(settings, logger);
            }
        case BATCH:
            if (moment == Moment.BEFORE) {
                return BATCHAction.globalBeforeAction(settings, logger);
            } else {
                return BATCHAction.globalAfterAction(settings, logger);
            }
        case SHELL:
            if (moment == Moment.BEFORE) {
                return SHELLAction.globalBeforeAction(settings, logger);
            } else {
                return SHELLAction.globalAfterAction(settings, logger);
            }
        case POWERSHELL:
            if (moment == Moment.BEFORE) {
                return POWERSHELLAction.globalBeforeAction(settings, logger);
            } else {
                return POWERSHELLAction.globalAfterAction(settings, logger);
            }
        default:
            throw new IllegalArgumentException(
                    lang.txt("AE_M1", action.getScript()));
        }
    }

    /**
     * Run the action that should be ran <b>BEFORE</b> upgrade.
     *
     * @param settings settings instance
     * @param logger   logger instance
     * @throws IllegalStateException on execution fail
     */
    public static void runGlobalBeforeAction(Settings settings, UpgLogger logger)
            throws IllegalStateException {

        // Same contract as the per-database variant: an undefined action means nothing runs.
        if (settings.getBeforeAction().isUndefined()) {
            return;
        }

        Executable executable = newGlobalExecutable(settings, logger,
                Moment.BEFORE);
        executable.execute();
    }

    /**
     * Run the action that should be ran <b>AFTER</b> upgrade.
     *
     * @param settings settings instance
     * @param logger   logger instance
     * @throws IllegalStateException on execution fail
     */
    public static void runGlobalAfterAction(Settings settings, UpgLogger logger)
            throws IllegalStateException {

        if (settings.getAfterAction().isUndefined()) {
            return;
        }

        Executable executable = newGlobalExecutable(settings, logger,
                Moment.AFTER);
        executable.execute();
    }
}
