package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.cfgPath;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class is responsible for parsing the internal
 * configuration file of AutoUpgrade.
 */
public final class InternalSettingsParser extends CLILink
{
    private final Language lang = Language.getInstance();

    // Used for detecting CSV strings
    private static final Pattern csv =
            Pattern.compile("^[\\w_\\-\\s]+(,[\\w_\\-\\s]+)*$");

    private final Map<SysParameter, String> rawSettings = new HashMap<>();
    private FileParser parser;

    @Override
    public void process(SettingsGear gear)
    {
        UpgLogger logger = gear.getLogger();

        // On a repeated run the file is neither copied nor parsed, and the gear keeps the raw
        // settings and fatal errors it already had; the chain still continues.
        if (!gear.isFirstExecution())
        {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(getClass().getName());

        // Checks whether AutoUpgrade had been launched
        // with a user provided configuration file or not.
        // if it had not been provided then AutoUpgrade
        // generates from an "internal" template.
        //
        // if user configuration file is given then loads
        // it otherwise the default one is used as
        // configuration file.

        String settingsFile;

        // Only the literal "default" selects the bundled template; any other value is used as a
        // path to an existing settings file.
        if (gear.getInternalConfigFile().equals("default"))
        {
            System.out.println(lang.txt("OP_LAUNCH_OPTIONS", "default"));

            // Copies default, compiled configuration file
            // to base dir.

            String targetDestination = gear.getConfigFilesBase() + File.separator +
                    Parameters.DEFAULT_INTERNAL_CONFIG.val();

            try
            {
                // The copy under the config base, not the bundled resource, is what gets
                // checksummed, parsed and logged below.
                copyTemplateOfSettingsFile(targetDestination, logger);
                settingsFile = targetDestination;
            }
            catch (IOException e)
            {
                logger.error(lang.entxt("OP_RESOURCE_FAILED",
                        cfgPath.INTERNAL_SETTING.val()), e);
                throw new ConfigurationError(
                        lang.txt("OP_RESOURCE_FAILED", cfgPath.INTERNAL_SETTING.val()));
            }
        }
        else
        {
            System.out.println(lang.txt("OP_LAUNCH_OPTIONS", "custom"));
            settingsFile = gear.getInternalConfigFile();
        }

        //
        // Calculates checksum of the configuration file,
        // prints it into the log and stores it in the gear.
        //

        String currentInternalConfigFileChecksum = Utilities.configFileChecksum(settingsFile);
        logger.info(lang.entxt("CTX_11", settingsFile, currentInternalConfigFileChecksum));
        // The checksum is taken from the exact file that is about to be parsed.
        gear.setInternalConfigChecksum(currentInternalConfigFileChecksum);

        // Loads settings file and dumps it into the log

        try
        {
            // Loads settings file
            parser = FileParser.newInstance(settingsFile);
            logger.info(lang.entxt("SP_MSG_8", String.join(Constants.NEW_LINE,
                    parser.getLines())));
        }
        catch (IOException e)
        {
            logger.error(lang.entxt("SP_MSG_1"), e);
            throw new ConfigurationError(lang.txt("SP_MSG_1"));
        }

        // Iterates over all parameters found in the configuration
        // file for AutoUpgrade and verifies all are included.
        loadSettingsFileIntoMemory();

        // Special check for Fatal Errors as it is a separated list
        // that also must be parsed.
        String rawFatalErrors = rawSettings.get(SysParameter.DB_UPGRADE_FATAL_ERRORS);

        // Makes sure that is a CSV
        Matcher matcher = csv.matcher(rawFatalErrors);

        // The whole value must be word characters, underscores, hyphens or whitespace (line breaks
        // included), optionally separated by commas, so an empty value fails. The value is never
        // null here because missing parameters already failed while loading.
        if (!matcher.find())
        {
            logger.error(lang.entxt("SP_MSG_2"));
            throw new ConfigurationError(lang.txt("SP_MSG_2"));
        }

        // Items in the list of fatal errors are each separated
        // with a new line.
        // FYI, line separator is dependant on the operating system.
        List<String> fatalErrors = Arrays.asList(rawFatalErrors.split(System.lineSeparator()));

        gear.setRawSettings(rawSettings);
        // Items are split on the platform line separator, so "A\nB" gives [A, B] on Linux but a
        // single item on Windows, where the separator is "\r\n". The list comes from
        // Arrays.asList, so it is fixed size.
        gear.setUpgFatalErrors(fatalErrors);

        nextLink(gear);
    }

    /**
     * This method loads every settings from the file to memory.
     * During this process it also verifies everything is present.
     *
     * The final map is passed to "gear.rawSettings". And they need
     * to be further used by "Settings Maker" to finalize setup.
     */
    private void loadSettingsFileIntoMemory()
    {
        // Every SysParameter must be present in the file, and the first missing one aborts the
        // run.
        for (SysParameter param : SysParameter.values())
        {
            String propertyValue = parser.getPropertyValue(param.val());

            // Property can't be null as it might lead to
            // an error
            if (propertyValue == null)
                throw new ConfigurationError(lang.txt("SP_MSG_3", param));

            // The map is a field that is handed to the gear as the same instance.
            rawSettings.put(param, propertyValue);
        }
    }

    /**
     * This method copies the template of internal settings file
     * to the desired destination. The target file will be overridden.
     *
     * Internally it creates a new "ResourceFinder" object and creates
     * new directories for the settings file in case they do not previously
     * exist.
     * @param destPath Path where settings file should be placed.
     * @param logger UpgLogger object.
     * @throws IOException in case of errors.
     */
    private void copyTemplateOfSettingsFile(String destPath, UpgLogger logger) throws IOException {
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.INTERNAL_SETTING.val());

        File parentDir = new File(destPath).getParentFile();

        // Parent directories are created only when they are missing, and a failed creation aborts
        // the copy.
        if (!parentDir.isDirectory())
        {
            if (!parentDir.mkdirs())
                throw new IOException(lang.entxt("SP_MSG_4", parentDir.getAbsolutePath()));

            logger.debug("Created directory " + parentDir.getAbsolutePath());
        }

        File configFile = new File(destPath);

        // If config file already exists and it is a file then it must be
        // removed.
        if (configFile.exists() && configFile.isFile())
            if (!configFile.delete())
                logger.warn(lang.txt("SP_MSG_5"));

        // createNewFile returns false while the old file still exists, so a copy that could not be
        // deleted ends in an IOException instead of being overwritten.
        if (!configFile.createNewFile())
            throw new IOException(lang.txt("SP_MSG_6", destPath));

        logger.debug("Created file " + configFile.getAbsolutePath());

        // getBytes uses the platform default charset.
        Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
    }
}
