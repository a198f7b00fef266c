/*
 * On the first execution only, runs the mode-specific validations against every configured
 * database and drops each one that fails from the settings' database list. getValidations maps the
 * deploy mode to a validations subclass, and that subclass's runValidations result decides whether
 * the database stays. Failures are reported with the desired status and open-mode lists, worded
 * one way for analyze and another for all other modes. The count logged at the end is the number
 * of databases that remain.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff.verification;

import java.util.Iterator;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the bootstrap validations for every configured DB according to the deploy mode
 */
public class InitValidations {
    private final Language lang = Language.getInstance();
    private final Settings settings;
    private final UpgLogger logger;

    private InitValidations(Settings settings) {
        this.settings = settings;
        this.logger = settings.getLogger();
    }

    public static InitValidations createInstance(Settings settings) {
        return new InitValidations(settings);
    }

    public void runBootstrapValidations() {
        // On any execution other than the first, no database is checked or removed.
        if (!settings.isFirstExecution()) {
            logger.info(lang.entxt("JS_21"));
            return;
        }

        logger.info(lang.entxt("JS_13"));
        logger.info(lang.entxt("JS_14", settings.getDbs().size()));

        Iterator<UpgradeConfig> iterator = settings.getDbs().iterator();
        while (iterator.hasNext()) {
            UpgradeConfig uc = iterator.next();
            logger.info(lang.entxt("JS_23", uc.getDbName()));
            logger.info(lang.entxt("JS_22", uc.getDbName()));
            // A new validations object is built for every database, so no state carries over
            // between them.
            final AbstractValidations validations = getValidations(uc);
            boolean validationsOK = validations.runValidations();

            if (!validationsOK) {
                if (settings.getDepMode() == DeployMode.ANALYZE) {
                    logger.warn(lang.entxt("JS_33", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()), lang.txt("JS_33", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()));
                    System.err.println(lang.txt("JS_33", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()));
                } else {
                    logger.warn(lang.entxt("JS_34", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()), lang.txt("JS_34", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()));
                    System.err.println(lang.txt("JS_34", uc.getDbName(), validations.desiredDBStatus(), validations.desiredDBOpenMode()));
                }
                // Removal through the iterator lets the list shrink during the loop. For example,
                // three databases with one failing leave a final count of two.
                iterator.remove();
            }
        }
        logger.info(lang.entxt("JS_15", settings.getDbs().size()));
    }

    /**
     * DEPLOY and FIXUPS share one class but keep their own mode; any other mode raises
     * IllegalArgumentException.
     */
    private AbstractValidations getValidations(UpgradeConfig uc) {
        switch (settings.getDepMode()) {
            case UPGRADE:
                return new UpgradeValidations(DeployMode.UPGRADE, uc, logger);
            case DEPLOY:
            case FIXUPS:
                return new FixDepValidations(settings.getDepMode(), uc, logger);
            case ANALYZE:
                return new AnalyzeValidations(DeployMode.ANALYZE, uc, logger);
            default:
                throw new IllegalArgumentException(settings.getDepMode().name());
        }
    }
}
