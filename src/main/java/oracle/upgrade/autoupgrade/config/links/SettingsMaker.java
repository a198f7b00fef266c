/*
 * Assembles the final Settings object from the values that earlier links stored in the
 * SettingsGear, such as the logger, paths, checksums, database configs, raw system parameters and
 * before/after user actions, then stores it back in the gear. It runs only on the first execution,
 * and it never hands the gear to a next link, so the chain stops here.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsBuilder;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UserAction;

/**
 * Last step to setup AutoUpgrade. This object must
 * always have all the configuration loaded in
 * memory.
 */
public final class SettingsMaker extends CLILink
{
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear)
    {
        UpgLogger logger = gear.getLogger();

        // Later executions build nothing and leave the gear's settings as they are.
        if (!gear.isFirstExecution())
        {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            // Unlike the skip path in the other links, this one does not call nextLink, so it
            // simply ends the chain.
            return;
        }

        logger.debug(getClass().getName());

        // The builder reads the logger set by LoggerMaker and the raw settings and internal
        // checksum set by InternalSettingsParser, so both links must have run before this one.
        logger.debug("Crafting final settings object");

        //
        // CRAFT FINAL OBJECT
        //
        Settings settings = new SettingsBuilder()
                .setUpgLogger(gear.getLogger())
                .setStateFile(gear.getStateFile())
                .setAutoUpgLogs(gear.getLogsBase())
                .setConfigFilesBase(gear.getConfigFilesBase())
                .setConfigFilePath(gear.getUserConfigFile())
                .setSettingsFilePath(gear.getInternalConfigFile())
                .setConsole(gear.isConsole())
                .setDepMode(gear.getDeployMode())
                .setFirstExecution(gear.isFirstExecution())
                .setBuild(gear.getBuildInfo())
                .setDebug(gear.isDebug())
                .setDbs(gear.getUpgradeConfigs())
                .addSysParams(gear.getRawSettings())
                .setRestoreOnFail(gear.isRestoreOnFail())
                .setAfterAction((UserAction) gear.getUserActions().get(ConfigParameters.afterAction))
                .setBeforeAction((UserAction) gear.getUserActions().get(ConfigParameters.beforeAction))
                .setUserConfigChecksum(gear.getUserConfigChecksum())
                .setInternalConfigChecksum(gear.getInternalConfigChecksum())
                .setGlobalLogsBase(gear.getGlobalLogsBase())
                .create();

        gear.setSettings(settings);
    }
}
