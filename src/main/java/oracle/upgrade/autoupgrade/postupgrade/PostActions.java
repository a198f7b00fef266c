/*
 * Runs the post-upgrade stage for one database. The constructor builds an ordered list of steps
 * (Oratab, NetworkFiles, PasswordFile, a DBState, DropGRP, FinalRestart) and logs the job
 * identity. runPostActions marks the stage as preparing and then executing, and calls
 * upgPostActionsDriver. The driver executes every step even after one fails, keeps the first
 * AutoUpgException, and updates percentage progress and the combined details after each step.
 * writeStatusLog records the JSON status before the first exception is rethrown, which
 * runPostActions turns into return code 11; success returns 0.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePostUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class PostActions extends BackBone {

    /**
     * Shared by the steps, for example PasswordFile, to report PENDING, SUCCESS or FAILURE in
     * their details.
     */
    public enum PostStatus {
        PENDING, SUCCESS, FAILURE
    }

    private final Language lang = Language.getInstance();
    private final String dbName;
    private final ManageStatus manageStatus;
    private final UpgLogger logger;
    private final String dispUserLog;
    /**
     * Insertion order is execution order and also the order of the sections in the detail reports.
     */
    private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

    public PostActions(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.logger = logger;
        // Lowercased name is the key for the job's progress lookup and for the JSON status written
        // later.
        this.dbName = upgcfg.getDbName().toLowerCase();
        this.manageStatus = ManageStatus.getInstance();

        //initialize steps
        postUpgradeSteps.add(new Oratab(upgcfg, logger));
        postUpgradeSteps.add(new NetworkFiles(upgcfg, logger));
        postUpgradeSteps.add(new PasswordFile(upgcfg, logger));

        DBState dbState;
        try {
            // If deserialization fails, a DBState from the no-argument constructor is added
            // instead, so the step count and order, and with them the progress percentages, stay
            // the same.
            dbState = DBState.deserialize(logger, upgcfg);
            postUpgradeSteps.add(dbState);
        } catch (AutoUpgException e) {
            //fall back to an empty state
            postUpgradeSteps.add(new DBState());
        }

        postUpgradeSteps.add(new DropGRP(upgcfg, logger, jobId));
        postUpgradeSteps.add(new FinalRestart(upgcfg, logger));

        // Example: with log extension x this yields <job directory>/autoupgrade_x_user.log, which
        // is quoted in the status reason text.
        dispUserLog = upgcfg.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_" + getJob().getLogExtension() + "_user.log";

        logger.info(Constants.NEW_LINE +
                lang.entxt("DBNAME") + dbName + Constants.NEW_LINE +
                lang.entxt("SID") + upgcfg.getSID() + Constants.NEW_LINE +
                lang.entxt("SRCHOME") + upgcfg.getSourceHome() + Constants.NEW_LINE +
                lang.entxt("TGTHOME") + upgcfg.getTargetHome() + Constants.NEW_LINE);
    }

    /**
     * Returns 0 when all steps succeed and 11 when any step threw AutoUpgException.
     */
    int runPostActions() {
        updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");
        logger.info(lang.entxt("START"));
        int retStat;
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
        try {
            retStat = upgPostActionsDriver();
        } catch (AutoUpgException e) {
            // The driver has already logged the error and written the failure status before
            // rethrowing, so only the code is set here.
            retStat = 11;
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    private int upgPostActionsDriver() throws AutoUpgException {

        logger.info(lang.entxt("START"));

        AutoUpgException firstException = null;
        StagePostUpgradeProgress progress = (StagePostUpgradeProgress) manageStatus.getManageProgress()
                .getProgress()
                .getJob(dbName)
                .getStageProgress(Stage.POSTUPGRADE.name());
        double stepsDone = 0.0;
        // Only AutoUpgException is caught, so a failing step does not stop the remaining steps
        // from running.
        for (PostUpgradeStep step : postUpgradeSteps) {
            try {
                updateMessage(step.getMessage());
                step.executeStep();
            } catch (AutoUpgException e) {
                if (firstException == null) {
                    firstException = e;
                }
            } finally {
                // stepsDone is incremented before dividing, and this runs in finally so failed
                // steps count too; with six steps the second gives (2.0/6)*100 = 33.3, cast to 33,
                // and the last gives 100.
                progress.update((int) (((stepsDone += 1.0) / postUpgradeSteps.size()) * 100.0), getDetails());
                updateDetails(getDetails());
            }
        }
        updateMessage("");
        // Status is written before the exception is rethrown, so the JSON status reflects the
        // outcome of every step.
        writeStatusLog(firstException);

        if (firstException != null) {
            String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", dbName);
            String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", dbName);
            logger.error(msgeng, firstException, msgloc);
            logger.error(getENDetails(), getDetails());
            // Only the first exception propagates; failures of later steps appear only in the
            // logged details.
            throw firstException;
        } else {
            logger.info(getENDetails(), getDetails());
            logger.info(lang.entxt("STOP"));
            return 0;
        }
    }

    /**
     * Joins each step's English report, each followed by two newlines; getDetails below does the
     * same with localized text.
     */
    private String getENDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : postUpgradeSteps) {
            details.append(step.getENDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    private String getDetails() {
        StringBuilder details = new StringBuilder();
        for (PostUpgradeStep step : postUpgradeSteps) {
            details.append(step.getDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return details.toString();
    }

    private void writeStatusLog(AutoUpgException exception) {
        try {
            if (exception == null) {
                //Write status
                String msgeng = lang.entxt("RETURN_SUCCESS");
                String msgloc = lang.txt("RETURN_SUCCESS");
                logger.info(msgeng, msgloc);
                updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 0, msgloc,
                        lang.txt("POSTUPG_REASON", lang.txt("SUCCEEDED"), "[" + dispUserLog + "]"), lang.txt("NONE"), msgloc,
                        false, lang.txt("NONE"));
            } else {
                String errorMessage;
                // When the exception has no message or an empty one, the stack trace array's text
                // is used as the error message instead.
                if (exception.getMessage() == null || exception.getMessage().equals(""))
                    errorMessage = Arrays.toString(exception.getStackTrace());
                else
                    errorMessage = exception.getMessage();
                String msgeng = lang.entxt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getENDetails();
                String msgloc = lang.txt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE + getDetails();
                logger.error(msgeng, msgloc);
                updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING,
                        Status.FINISHED, msgloc);
                // Code 11 and the MANUAL action here match the 11 that runPostActions returns on
                // failure.
                manageStatus.writeJsonStatus(dbName, getJob().getStageName(), 11, msgloc,
                        lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + dispUserLog + "]"), lang.txt("MANUAL"),
                        exception.getMessage(),
                        true, errorMessage);
            }
        } catch (UpgException e) {
            // A failure to write the status file is only warned about, so it does not change the
            // stage's result or hide the original exception.
            String msgeng1 = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgloc1 = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng1, e, msgloc1);
        }
    }
}
