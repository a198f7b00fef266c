/*
 * Runs the post-upgrade stage for one job. The constructor builds a stage logger that writes
 * postupgrade.log in the job's postupgrade directory and shares the job logger's local and
 * incident loggers. runPostActions then makes sure that directory exists, runs the tool's
 * PostActions, and, if one is configured, runs the user's after-upgrade script. Each failure
 * surfaces as an AutoUpgException carrying its own error constant, and the stage logger is stopped
 * however the method exits.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.File;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Wrapper class that will encapsulate postactions as well as
 * after actions.
 *
 */
public class AutoUpgPostActions extends BackBone {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger jobLogger;
    private final UpgLogger logger;
    private final int jobId;

    public AutoUpgPostActions(UpgradeConfig uc,
                              UpgLogger jobLogger,
                              int jobId) {
        this.jobId = jobId;
        setJobId(jobId);
        this.uc = uc;
        this.jobLogger = jobLogger;

        // The same directory is resolved again in runPostActions, where it is created if absent;
        // here it only tells the logger where to write.
        String postUpgDir = uc.path(Directories.POSTUPGRADE_DIR.name());

        logger =
                new UpgLoggerBuilder(postUpgDir).newAppender("postupgrade.log")
                .shareLocalLoggers(jobLogger).shareIncidentLoggers(jobLogger)
                .create();
    }

    public void runPostActions()
            throws AutoUpgException {

        try {

            jobLogger.info(lang.entxt("START"));

            File file = new File(uc.path(Directories.POSTUPGRADE_DIR.name()));

            // The exists check comes first, so mkdirs runs only for a missing directory. A false
            // result from mkdirs means it could not be created, and the stage aborts with
            // ERROR1510 before any action runs.
            if ((!file.exists()) && (!file.mkdirs())) {
                jobLogger.error("It was not possible to create " + Directories.POSTUPGRADE_DIR.name() + " error "
                        + Constants.ERROR1510);

                throw new AutoUpgException(Constants.ERROR1510);
            }

            PostActions postActions = new PostActions(uc, logger, jobId);

            logger.info(lang.entxt("EXECUTING_POSTUPGRADE"));

            /* Run the auxiliary actions set in the tool */

            int runPostUpgradeActions = postActions.runPostActions();

            // Any nonzero result from PostActions counts as failure, and the after-upgrade script
            // is then never reached.
            if (runPostUpgradeActions != 0) {
                updateMessage(lang.entxt("POSTACTIONS_FAIL"));
                logger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));
                jobLogger.error(lang.entxt("RETURN_ERROR"), lang.entxt("RETURN_ERROR"));

                throw new AutoUpgException(Constants.ERROR1500);
            }

            /* Run the after action */
            if (uc.getAfterAction().isUndefined()) {
                logger.info("No postupgrade user action defined");
            } else {
                logger.info("Executing after upgrade user-defined action " + uc.getAfterAction().getScript()
                        + " critical " + uc.getAfterAction().isCritical());
                try {
                    ActionsExecutor.runAfterAction(uc, logger);

                } catch (IllegalStateException e) {
                    // An IllegalStateException from the after-action runner is mapped to
                    // ERROR1511; other exceptions propagate unchanged.
                    throw new AutoUpgException(Constants.ERROR1511);
                }
            }

        } finally {
            jobLogger.info(lang.entxt("END"));
            // Because this runs in finally, the stage logger is stopped after success, after a
            // thrown AutoUpgException, or after any other exception.
            logger.stopStageLogger();

        }
    }
}
