package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * Makes the logger and logs what system deployment mode we are using.
 */
public final class LoggerMaker extends CLILink
{
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear)
    {
        // No logger exists yet, so the trace goes to stderr.
        if (gear.isDebug())
            System.err.println(this.getClass().getName());

        // General logging facility
        String logName = "autoupgrade.log";

        // What the user sees on the screen
        String userName = "autoupgrade_user.log";

        // Only stuff that requires special treatment
        // and should not be in the main log
        String incidentsName = "autoupgrade_err.log";

        // This creates three files under the logs base: the main log, the user-facing log and the
        // incidents log.
        UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                .newAppender(logName)
                .newLocalAppender(userName)
                .newIncidentsAppender(incidentsName)
                .debug(gear.isDebug())
                .create();

        logger.info(lang.entxt("LM_1", gear.getDeployMode()));

        // Later links read the logger from the gear, so this link must run before any of them.
        gear.setLogger(logger);

        // Dumps build information to all loggers
        // configured so far
        Utilities.printBuildInfo(logger, gear.getBuildInfo());

        nextLink(gear);
    }
}
