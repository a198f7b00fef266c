/*
 * Parses AutoUpgrade command-line arguments with the Commons CLI default parser and then applies
 * extra rules. When a rule is broken it throws a ParseException whose text comes from the Language
 * messages. The checks run in a fixed order: empty input, leftover arguments, repeated options,
 * allowed combinations, the values of create-sample and mode, and last the options that must stand
 * alone. A CommandLine is returned only when every check passes.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashSet;
import java.util.Set;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/*
    Custom parser to identify any argument issues and throw a parsing exception
 */
class StrictParser extends DefaultParser {

    private final Language lang;

    StrictParser() {
        this.lang = Language.getInstance();
    }

    @Override
    public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException {
        // Rejected before the base parser runs, so an empty array never reaches super.parse.
        if (arguments.length == 0) {
            throw new ParseException(lang.txt("SP_MSG_7"));
        } else {
            CommandLine cli = super.parse(options, arguments, stopAtNonOption);
            // build string of option args
            StringBuilder sb = new StringBuilder();
            // Joins the argument names of the parsed options with spaces for the error texts
            // below; two options named a and b give "a b" once the trailing space is removed.
            for (Option option : cli.getOptions()) {
                sb.append(option.getArgName()).append(" ");
            }
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1); // remove last white space
            /*
                Checking for non-recognized arguments in cli.getArgList
             */
            if (stopAtNonOption && cli.getArgList().size() > 0) {
                // With stopAtNonOption set, the base parser leaves unparsed tokens in the argument
                // list instead of failing, so any leftover token is reported here.
                throw new UnrecognizedOptionException(lang.txt("SP_ERR_1", cli.getArgList().toString()));
            }
            /*
                Checking if option is duplicated.
             */
            Set<Option> uniques = new HashSet<>();
            for (Option option : cli.getOptions()) {
                // Commons CLI compares options by name, so an option given twice fails to enter
                // the set the second time.
                if (!uniques.add(option)) {
                    throw new ParseException(lang.txt("SP_ERR_2", option.getArgName()));
                }
            }

            // Checking valid command line combination
            if (cli.getOptions().length == 1 &&
                    !cli.hasOption(CliOption.HELP.val()) &&
                    !cli.hasOption(CliOption.VERSION.val()) &&
                    !cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
                // Reached when exactly one option was given and it is not help, version or
                // create-sample, for example config alone.
                throw new ParseException(lang.txt("SP_MSG_9", CliOption.CONFIG.val()));
            }
            if (cli.hasOption(CliOption.MODE.val()) && !cli.hasOption(CliOption.CONFIG.val())) {
                throw new ParseException(lang.txt("SP_ERR_3", sb.toString(), CliOption.CONFIG.val()));
            }
            // config needs mode or clear-recovery-data with it; config given only with settings
            // fails here.
            if (cli.hasOption(CliOption.CONFIG.val()) &&
                    (!cli.hasOption(CliOption.MODE.val()) &&
                            !cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()))) {
                throw new ParseException(lang.txt("SP_ERR_7", sb.toString(), CliOption.MODE.val(),
                        CliOption.CLEAR_RECOVERY_DATA.val(), CliOption.CONFIG.val()));
            }
            if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()) &&
                    !cli.hasOption(CliOption.CONFIG.val())) {
                throw new ParseException(lang.txt("SP_ERR_8", sb.toString(), CliOption.CLEAR_RECOVERY_DATA.val(),
                        CliOption.CONFIG.val()));
            }
            if (cli.hasOption(CliOption.SETTINGS.val()) && !cli.hasOption(CliOption.CONFIG.val())) {
                throw new ParseException(lang.txt("SP_ERR_4", sb.toString(), CliOption.SETTINGS.val(), CliOption.CONFIG.val()));
            }
            if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
                // Compared case-insensitively, so "Config" and "SETTINGS" both pass.
                String subParam = cli.getOptionValue(CliOption.CREATE_SAMPLE.val()).toLowerCase();
                if (!subParam.equals("settings") && !subParam.equals("config")) {
                    throw new ParseException(lang.txt("SP_ERR_5", CliOption.CREATE_SAMPLE.val(), subParam));
                }
            }
            if (cli.hasOption(CliOption.MODE.val())) {
                // Uppercased and matched against the DeployMode constant names, so "deploy" passes
                // as DEPLOY; no match raises IllegalArgumentException, which is rethrown as a
                // ParseException.
                String subParam = cli.getOptionValue(CliOption.MODE.val()).toUpperCase();
                try {
                    DeployMode.valueOf(subParam);
                } catch (IllegalArgumentException e) {
                    throw new ParseException(lang.txt("SP_ERR_5", CliOption.MODE.val(), subParam));
                }
            }
            // Help, version and create-sample must be the only option given; help together with
            // version fails here.
            if ((cli.hasOption(CliOption.CREATE_SAMPLE.val()) ||
                    cli.hasOption(CliOption.HELP.val()) || cli.hasOption(CliOption.VERSION.val()))
                    && cli.getOptions().length > 1) {
                throw new ParseException(lang.txt("SP_ERR_6", sb.toString()));
            }
            return cli;
        }
    }
}
