/*
 * Post-upgrade step that restarts the upgraded database once more, using a target Database handle
 * bound to the POSTUPGRADE stage at construction. On Windows, or when a target CDB is configured,
 * executeStep skips the restart and marks SUCCESS. Otherwise it calls restartDB, which records
 * SUCCESS or FAILURE and rethrows failures as ERROR1516. The details methods report that status in
 * localized or English text.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class FinalRestart implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Database db;

    private PostActions.PostStatus restartStatus = PostActions.PostStatus.PENDING;
    private AutoUpgException restartException;

    FinalRestart(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.db = Database.useTarget(logger, upgcfg, Stage.POSTUPGRADE.toString());
    }

    @Override
    public void executeStep() throws AutoUpgException {
        if (Constants.IS_WINDOWS) {
            restartStatus = PostActions.PostStatus.SUCCESS;

            return;
        }

        // Any target CDB value other than the literal N/A skips the restart, so only
        // configurations holding N/A reach restartDB.
        if (!upgcfg.getTargetCdb().equals("N/A")) {
            restartStatus = PostActions.PostStatus.SUCCESS;

            return;
        }

        restartDB();
    }

    private void restartDB() throws AutoUpgException {
        String dbname = upgcfg.getDbName();

        try {
            logger.info(lang.entxt("FINAL_RESTART_START", dbname));
            db.restartDB();
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINAL_RESTART_FAIL", dbname), e,
                         lang.txt("FINAL_RESTART_FAIL", dbname));
            restartStatus = PostActions.PostStatus.FAILURE;
            // The stored exception is the generic ERROR1516 rather than the cause. The details
            // report therefore shows that code, while the underlying cause is written only to the
            // log.
            restartException = new AutoUpgException(Constants.ERROR1516);

            throw restartException;
        }

        logger.info(lang.entxt("FINAL_RESTART_SUCCESS", dbname),
                    lang.txt("FINAL_RESTART_SUCCESS", dbname));
        restartStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        // Unlike getDetails, this returns the English text.
        return lang.entxt("FINAL_RESTART_MSG");
    }

    @Override
    public String getDetails() {
        // restartException is assigned only together with FAILURE, so toString is reached only
        // when it is set.
        String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() :
                lang.txt("NONE");

        return lang.txt("FINAL_RESTART_DETAILS", upgcfg.getDbName(),
                        lang.txt(restartStatus.name()),
                        exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = restartStatus == PostActions.PostStatus.FAILURE ? restartException.toString() :
                lang.entxt("NONE");

        return lang.entxt("FINAL_RESTART_DETAILS", upgcfg.getDbName(),
                          lang.entxt(restartStatus.name()),
                          exceptionDetails);
    }
}
