/*
 * Reads the command line and turns it into startup settings on the gear. The arguments are checked
 * by CLIParamsVerifier. Invalid arguments print the help text and raise a ConfigurationError. The
 * help, version and create-sample options each do their job and then throw BootStopRequest, which
 * ends startup there. Otherwise the flag values, the parsed CommandLine and the build info loaded
 * at construction are copied onto the gear, and control passes to the next link.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Processor accepting primary building parameters for the environment from the command line options
 */
public final class CLIOptionsParser extends CLILink {
    private final Language lang = Language.getInstance();
    /**
     * Loaded once in the constructor and shared by the version output, the sample config file and
     * the gear.
     */
    private final Map<String, String> buildInfo;
    private final String[] args;
    /**
     * These defaults are what the gear receives when the matching option is absent; for example
     * console stays true unless the no-console option is given, and deployMode stays null without
     * a mode option.
     */
    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;


    /**
     * Processor accepting primary building parameters for the environment from the command line options
     *
     * @param args command line options
     */
    public CLIOptionsParser(String[] args) {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
        // found, so a missing build info bundle fails while the object is being constructed,
        // before process runs.
        this.buildInfo = populateBuildInfo();
        this.args = args;
    }

    /**
     * Start the processor
     *
     * @param gear current settings
     */
    @Override
    public void process(SettingsGear gear) {
        CLIParamsVerifier parser = new CLIParamsVerifier(args);
        if (!parser.isValid()) {
            showHelp(parser.getOptions());
            // The help text has already been printed to stderr, so the error only needs to carry
            // the parser's message.
            throw new ConfigurationError(parser.getParseExceptionError());
        }
        CommandLine cli = parser.getParsedCommandLineArgs();
        // Help, version and create-sample are terminal and are checked in this order, so if both
        // help and version are given, only the help runs; none of them reaches nextLink.
        if (cli.hasOption(CliOption.HELP.val())) {
            showHelp(parser.getOptions());
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.VERSION.val())) {
            showVersion();
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
            createSampleConfigFile(cli.getOptionValue(CliOption.CREATE_SAMPLE.val()));
            throw new BootStopRequest();
        }
        if (cli.hasOption(CliOption.DEBUG.val())) {
            debug = true;
        }
        if (cli.hasOption(CliOption.MODE.val())) {
            // The value is upper-cased before the enum lookup, so its case does not matter; a name
            // with no matching constant makes valueOf throw IllegalArgumentException.
            deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase());
        }
        if (cli.hasOption(CliOption.NO_CONSOLE.val())) {
            console = false;
        }
        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val())) {
            restoreOnFail = true;
        }
        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            disableRecovery = true;
        }
        // Every value is written even when its option was absent, so the gear always ends up
        // holding either the parsed value or the field default.
        gear.setDebug(debug);
        gear.setDeployMode(deployMode);
        gear.setConsole(console);
        gear.setRestoreOnFail(restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(disableRecovery);
        if (debug) {
            System.err.println(getClass().getName());
        }

        nextLink(gear);
    }

    private void createSampleConfigFile(String target) {
        System.out.println(lang.txt("OP_FILE_CREATED",
                ConfigFileMaker.createConfigFile(target, buildInfo)));
    }

    private void showHelp(Options options) {
        PrintWriter pw = new PrintWriter(System.err, true);
        HelpFormatter formatter = new HelpFormatter();
        // A null comparator makes HelpFormatter list the options in the order they were added,
        // instead of sorting them.
        formatter.setOptionComparator(null);
        // Lays the help out 160 columns wide with 5 spaces of left and description padding; the
        // final true asks HelpFormatter to generate the usage line from the options.
        formatter.printHelp(pw, 160, "java -jar autoupgrade.jar",
                System.lineSeparator(),
                options, 5, 5,
                System.lineSeparator() + lang.txt("OP_PARAMS_HELP") + System.lineSeparator(), true);
    }

    /**
     * Copies every key of the bundle into a HashMap, so showVersion prints the entries in no fixed
     * order.
     */
    private Map<String, String> populateBuildInfo() {
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        Map<String, String> map = new HashMap<>();
        Enumeration<String> enumeration = buildInfo.getKeys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String value;
            if (buildInfo.containsKey(key)) {
                value = buildInfo.getString(key);
            } else {
                value = "N/A";
            }
            map.put(key, value);
        }
        return map;
    }

    private void showVersion() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : buildInfo.entrySet()) {
            // The build label is left out of the version output; every other entry prints as "key
            // value" on its own line.
            if (entry.getKey().equalsIgnoreCase("build.label")) {
                continue;
            }
            sb.append(entry.getKey()).append(" ").append(entry.getValue()).append(System.lineSeparator());
        }
        System.out.println(sb.toString());
    }
}
