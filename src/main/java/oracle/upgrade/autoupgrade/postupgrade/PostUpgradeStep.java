package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of the post-upgrade stage. PostActions runs the steps in order and reports each with
 * its message and details.
 */
public interface PostUpgradeStep {

    /**
     * Runs the step.
     *
     * @throws AutoUpgException if the step fails
     */
    void executeStep() throws AutoUpgException;

    /**
     * @return the localized text that names the step
     */
    String getMessage();

    /**
     * @return the localized outcome of the step
     */
    String getDetails();

    /**
     * @return the outcome of the step in English, for the logs
     */
    String getENDetails();
}
