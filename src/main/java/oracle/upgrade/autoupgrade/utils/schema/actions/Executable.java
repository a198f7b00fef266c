package oracle.upgrade.autoupgrade.utils.schema.actions;

/**
 * A user action (script) ready to run.
 */
interface Executable {

    /**
     * Runs the action. A critical action that cannot be run throws IllegalStateException.
     */
    void execute();
}
