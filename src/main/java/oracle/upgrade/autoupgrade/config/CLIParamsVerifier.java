/*
 * Describes the accepted command-line options with commons-cli and checks an argument array
 * against them. The constructor builds each Option, with its description looked up through the
 * shared Language, and registers them all; version, help and create_sample_file go into one
 * exclusive group, and console and noconsole into another. isValid then parses the array: on
 * success the CommandLine is kept for getParsedCommandLineArgs, and on failure the parser message
 * is kept for getParseExceptionError.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Objects;

import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * CLI params verifier.
 *
 */
public final class CLIParamsVerifier {

    private final Language lang = Language.getInstance();
    private final String[] args;
    /**
     * Null until isValid parses successfully; a failed parse leaves it as it was.
     */
    private CommandLine commandLine = null;
    /**
     * Holds N/A until a parse fails, then holds the ParseException message.
     */
    private String parseExceptionError = "N/A";
    private final Options options = new Options();

    public CLIParamsVerifier(String[] args) {
        // A null array fails here with NullPointerException rather than later, during parsing.
        this.args = Objects.requireNonNull(args);

        // settings, config and mode each take exactly one value; no option is required, because
        // required(false) is the builder default and is only restated on some of them.
        Option settings = Option.builder(CliOption.SETTINGS.val()).
                argName(CliOption.SETTINGS.val()).
                desc(lang.txt("OP_SETTINGS")).
                hasArg(true).
                required(false).
                numberOfArgs(1).
                build();

        Option config = Option.builder(CliOption.CONFIG.val()).
                argName(CliOption.CONFIG.val()).
                desc(lang.txt("OP_CONFIG")).
                hasArg(true).
                numberOfArgs(1).
                build();

        Option help = Option.builder(CliOption.HELP.val()).
                argName(CliOption.HELP.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_HELP")).
                build();

        Option mode = Option.builder(CliOption.MODE.val()).
                argName(CliOption.MODE.val()).
                desc(lang.txt("OP_MODE")).
                hasArg(true).
                numberOfArgs(1).
                build();

        Option version = Option.builder(CliOption.VERSION.val()).
                argName(CliOption.VERSION.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_VERSION")).
                build();

        Option debug = Option.builder(CliOption.DEBUG.val()).
                argName(CliOption.DEBUG.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_DEBUG")).
                build();

        Option restoreOnFail = Option.builder(CliOption.RESTORE_ON_FAIL.val()).
                argName(CliOption.RESTORE_ON_FAIL.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_RESTORE")).
                build();

        Option noconsole = Option.builder(CliOption.NO_CONSOLE.val()).
                argName(CliOption.NO_CONSOLE.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_NOCONSOLE")).
                build();

        Option console = Option.builder(CliOption.CONSOLE.val()).
                argName(CliOption.CONSOLE.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_CONSOLE")).
                build();

        // Unlike help and version, create_sample_file takes one value.
        Option create_sample = Option.builder(CliOption.CREATE_SAMPLE.val()).
                argName(CliOption.CREATE_SAMPLE.val()).
                required(false).
                hasArg(true).
                numberOfArgs(1).
                desc(lang.txt("OP_CREATE_SAMPLE")).
                build();

        Option clear_recovery_data = Option.builder(CliOption.CLEAR_RECOVERY_DATA.val()).
                argName(CliOption.CLEAR_RECOVERY_DATA.val()).
                required(false).
                hasArg(false).
                desc(lang.txt("OP_CLEAR_REC_DATA")).
                build();

        // Options in one OptionGroup exclude each other: giving both help and version, for
        // example, makes parsing fail with commons-cli's AlreadySelectedException, which is a
        // ParseException.
        OptionGroup singleOptions = new OptionGroup().addOption(version).
                addOption(help).
                addOption(create_sample);

        // console and noconsole also exclude each other; giving neither is allowed, because the
        // group is not marked required.
        OptionGroup consoleGrp = new OptionGroup().addOption(console).addOption(noconsole);

        options.addOptionGroup(singleOptions);
        options.addOption(settings);
        options.addOption(config);
        options.addOption(clear_recovery_data);
        options.addOption(mode);
        options.addOptionGroup(consoleGrp);
        options.addOption(restoreOnFail);
        options.addOption(debug);
    }

    /**
     * get CLI options object.
     *
     * @return options.
     */
    public Options getOptions() {
        return this.options;
    }

    public boolean isValid() {

        // A new parser is built on each call, so isValid can be called again on the same args.
        CommandLineParser cmdLineParser = new StrictParser();

        try {
            // The third argument is commons-cli's stopAtNonOption flag, set to true.
            this.commandLine = cmdLineParser.parse(getOptions(), this.args, true);
        } catch (ParseException parseException) {
            // The message is stored rather than thrown, so callers must check the boolean result
            // before reading the parsed command line.
            this.parseExceptionError = parseException.getMessage();
            return false;
        }
        return true;
    }

    public CommandLine getParsedCommandLineArgs() {
        return this.commandLine;
    }

    public String getParseExceptionError(){
        return this.parseExceptionError;
    }
}
