/*
 * Reads the user configuration file once per run, keeps only the jobs meant for this host, and
 * loads and checks their settings. process drives a fixed order of steps: build the parser,
 * collect every job prefix while rejecting repeats, filter those prefixes by upgrade node, load
 * global and per-prefix values into the shared ConfigParameter objects, check required values, and
 * reject two jobs sharing a database name or SID. The steps pass data through the allPrefixes,
 * nodePrefixes and parser fields, so each step depends on the ones before it. Every failure logs a
 * localized message and throws ConfigurationError, which stops the chain before nextLink is
 * reached.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class UserConfigFileParser extends CLILink {
    
    private final Language lang = Language.getInstance();
    /**
     * Prefixes of every line that names the dbName parameter, in file order. findDuplicateEntries
     * fills this list.
     */
    private final List<String> allPrefixes = new ArrayList<>();
    /**
     * The subset of allPrefixes whose job runs on this host. Only these prefixes get local values
     * loaded and validated.
     */
    private final List<String> nodePrefixes = new ArrayList<>();
    /**
     * Stays null until process builds it, so the helper methods must only run after that point.
     */
    private FileParser parser = null;

    /**
     * The parameters that are loaded, validated and printed, in this order. Values are stored on
     * these ConfigParameter objects through setGlobalValue and setDBValue, and later steps read
     * them back from the same objects.
     */
    private final List<ConfigParameter> allParams = Arrays.asList(
            ConfigParameters.autoUpgLogDir,
            ConfigParameters.upgradeXML,
            ConfigParameters.dbName,
            ConfigParameters.sid,
            ConfigParameters.sourceHome,
            ConfigParameters.logDir,
            ConfigParameters.upgradeNode,
            ConfigParameters.startTime,
            ConfigParameters.pdbs,
            ConfigParameters.checkList,
            ConfigParameters.sourceTnsAdminDir,
            ConfigParameters.targetTnsAdminDir,
            ConfigParameters.runUtlrp,
            ConfigParameters.timezoneUpg,
            ConfigParameters.env,
            ConfigParameters.targetCdb,
            ConfigParameters.delDuringUpg,
            ConfigParameters.addDuringUpg,
            ConfigParameters.delAfterUpg,
            ConfigParameters.addAfterUpg,
            ConfigParameters.beforeAction,
            ConfigParameters.afterAction,
            ConfigParameters.targetHome,
            ConfigParameters.targetVersion,
            ConfigParameters.targetBase,
            ConfigParameters.removeUnderscoreParameters,
            ConfigParameters.dropGRPAfterUpgrade,
            ConfigParameters.restoration
    );

    @Override
    public void process(SettingsGear gear) {
        UpgLogger logger = gear.getLogger();

        // On a later execution the file is not read again, and control passes straight to the next
        // link.
        if (!gear.isFirstExecution()) {
            // Only load one time
            logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
            nextLink(gear);
            return;
        }

        logger.debug(this.getClass().getName());

        // Setting up FileParser
        try {
            // A failure to read the file is logged and turned into a ConfigurationError, so no
            // later step runs with a null parser.
            parser = FileParser.newInstance(gear.getUserConfigFile());
            logger.info(lang.entxt("UCF_DEFINITION", String.join(Constants.NEW_LINE, parser.getLines())));
        } catch (IOException e) {
            logger.error(lang.entxt("UCF_INV_FILE", gear.getUserConfigFile()), lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_INV_FILE", gear.getUserConfigFile()));
        }

        // Print out user config file content only in debug mode
        if (gear.isDebug()) {
            // In debug mode the raw lines are also echoed to standard output, on top of the
            // UCF_DEFINITION log entry above.
            for (String line : parser.getLines()) {
                System.out.println(line);
            }
        }

        // Find duplicate entries before anything else
        if (findDuplicateEntries(logger, gear.getUserConfigFile())) {
            logger.error(lang.entxt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()), lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_DUPLICATE_ENT", gear.getUserConfigFile()));
        }

        // Filter for current node
        if (loadJobsMetadataOfCurrentNode(logger)) {
            logger.error(lang.entxt("UCF_NO_DATABASES", gear.getUserConfigFile()), lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
            throw new ConfigurationError(lang.txt("UCF_NO_DATABASES", gear.getUserConfigFile()));
        }

        logger.debug(" all prefixes: " + String.join(" ", allPrefixes));
        logger.debug("node prefixes: " + String.join(" ", nodePrefixes));

        // Load and validate configuration parameters
        loadEntries(gear, logger);
        validateParameters(gear, logger);
        reviewUniqueDBEntry(logger);

        nextLink(gear);
    }

    /**
     * Compares every ordered pair of distinct prefixes known to dbName and fails on the first pair
     * with an equal database name or an equal SID. For example, if prefixes upg1 and upg2 both
     * have SID orcl, it throws UCF_DUP naming whichever of the two comes first in the set's
     * iteration order.
     */
    private void reviewUniqueDBEntry(final UpgLogger logger) {
        final Set<String> prefixes = ConfigParameters.dbName.getPrefixSet();
        // With zero or one prefix, no pair can conflict.
        if (prefixes.size() <= 1) {
            // Nothing to compare
            return;
        }

        logger.info(lang.txt("UCF_FIND_DUP"));

        for (final String oPrefix : prefixes) {
            final String oDbName = ConfigParameters.dbName.getDBValue(oPrefix);
            final String oOracleSid = ConfigParameters.sid.getDBValue(oPrefix);

            for (final String iPrefix : prefixes) {
                final String iDbName = ConfigParameters.dbName.getDBValue(iPrefix);
                final String iOracleSid = ConfigParameters.sid.getDBValue(iPrefix);

                if (oPrefix.equals(iPrefix)){
                    // skip
                } else if(oDbName.equals(iDbName) || oOracleSid.equals(iOracleSid)) {
                    logger.error(lang.entxt("UCF_DUP", oPrefix, iPrefix), lang.txt("UCF_DUP", oPrefix, iPrefix));
                    throw new ConfigurationError(lang.txt("UCF_DUP", oPrefix, iPrefix));
                }
            }
        }
    }

    /**
     * For each parameter, looks up the value under the "global" prefix and then under each node
     * prefix. A value that is missing but expected is stored as "N/A", which validateParameters
     * later treats as missing.
     */
    private void loadEntries(final SettingsGear gear, final UpgLogger logger) {
        logger.info(lang.entxt("UCF_LOAD_ALL_ENTRIES"));

        for (ConfigParameter param : allParams) {
            // Get global value
            String globalValue = parser.getPropertyValue("global", param.getName());
            // Global parameters can have default values
            if (globalValue == null && param.getName().equals(ConfigParameters.autoUpgLogDir.getName())) {
                globalValue = gear.getConfigFilesBase();
            }
            // A parameter not marked global still takes a global value when the file gives one. A
            // global parameter that is absent is stored as "N/A".
            if (param.isGlobal() || globalValue != null) {
                param.setGlobalValue(globalValue != null ? globalValue : "N/A", logger);
                param.logParameter(null, logger);
            }
            // Jobs excluded for other hosts are never loaded.
            for (String prefix: nodePrefixes) {
                String localValue = parser.getPropertyValue(prefix, param.getName());

                if (param.isLocal() || localValue != null) {
                    param.setDBValue(prefix, localValue != null ? localValue : "N/A", logger);
                    param.logParameter(prefix, logger);
                }
            }
        }
    }

    /**
     * Fails on the first required parameter whose global or per-prefix value is the "N/A"
     * placeholder. The parameter's overridable flag only chooses which message key is reported.
     * Values are printed only when every check passes.
     */
    private void validateParameters(final SettingsGear gear, final UpgLogger logger) {
        logger.info(lang.entxt("UCF_VALIDATING"));

        for (final ConfigParameter param : allParams) {
            // Validation of global value
            if (param.isGlobal()) {
                final String globalValue = param.getGlobalValue();
                final String fullKeyGlobal = param.getGlobalKey();
                // Check required
                if (param.isRequired(gear, null)) {
                    if (globalValue.equals("N/A")) {
                        logger.error(lang.entxt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal), lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                        throw new ConfigurationError(lang.txt("UCF_GLOBAL_PARAM_NO_VAL", fullKeyGlobal));
                    }
                }
            }
            if (param.isLocal()) {
                for (final String prefix: nodePrefixes) {
                    final String dbValue = param.getDBValue(prefix);
                    final String fullKeyLocal = param.getLocalKey(prefix);
                    // Check required
                    if (param.isRequired(gear, prefix)) {
                        if (dbValue.equals("N/A")) {
                            if (param.isOverridable()) {
                                logger.error(lang.entxt("UCF_PARAM_NO_VAL", fullKeyLocal), lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                                throw new ConfigurationError(lang.txt("UCF_PARAM_NO_VAL", fullKeyLocal));
                            } else {
                                logger.error(lang.entxt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal), lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                                throw new ConfigurationError(lang.txt("UCF_LOCAL_PARAM_NO_VAL", fullKeyLocal));
                            }
                        }
                    }
                }
            }
        }

        printParameterValues(logger);
    }

    private void printParameterValues(final UpgLogger logger) {
        for (final ConfigParameter param : allParams) {
            logger.info(param.toString());
        }
    }

    /**
     * Resolves the local host name, falling back to "localhost" when resolution fails. Returns
     * true when no prefix matched this host.
     */
    private boolean loadJobsMetadataOfCurrentNode(final UpgLogger logger) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
            logger.warn(lang.entxt("CONFIG_LOAD_PREFIX_ERR", host), e,
                    lang.txt("CONFIG_LOAD_PREFIX_ERR", host));
        }
        final String currentHost = host;
        logger.info(lang.entxt("CONFIG_HOST_NAME", currentHost));

        logger.info(lang.entxt("CONFIG_LOAD_JOBS"), lang.txt("CONFIG_LOAD_JOBS"));

        for (final String prefix : allPrefixes) {
            final String cNode = parser.getPropertyValue(prefix, ConfigParameters.upgradeNode.getName());
            final String dbName = parser.getPropertyValue(prefix, ConfigParameters.dbName.getName());
            // Jobs with no upgrade node, "localhost", or exactly this host name are kept. The
            // match uses case-sensitive equals, so a host db01 excludes a job whose node is DB01.
            if (cNode == null || cNode.equals("localhost") || cNode.equals(currentHost)) {
                nodePrefixes.add(prefix);
            } else {
                logger.info(lang.entxt("CONFIG_EXCLUDE_JOB", dbName, cNode), lang.txt("CONFIG_EXCLUDE_JOB", dbName, cNode));
            }
        }

        return (nodePrefixes.size() == 0);
    }

    /**
     * A line counts when it is non-empty, not a "#" comment, and contains a dot. Its prefix is the
     * text before the first dot, and only lines containing the dbName parameter's name anywhere
     * are recorded. A second counted line with the same prefix returns true at once.
     */
    private boolean findDuplicateEntries(UpgLogger logger, String userConfigFile) {
        for (String line : parser.getLines()) {
            if (!line.equals("") && !line.startsWith("#") && (line.contains("."))) {
                String prefix = line.substring(0, line.indexOf("."));
                if (!line.contains(ConfigParameters.dbName.getName())) {continue;}
                if (allPrefixes.contains(prefix)) {
                    logger.error(lang.entxt("CONFIG_DUPLICATE_PREFIX", prefix), lang.txt("CONFIG_DUPLICATE_PREFIX", prefix));
                    return true;
                } else {
                    allPrefixes.add(prefix);
                }
            }
        }
        logger.info(lang.entxt("UCF_NO_DUPLICATES", userConfigFile));
        return false;
    }

}
