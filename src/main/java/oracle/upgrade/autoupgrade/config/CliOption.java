package oracle.upgrade.autoupgrade.config;

/**
 * Defines the CLI strings to be used both
 * for verification and retrieve the command
 * line param.
 *
 */
public enum CliOption {

    /**
     * These strings are the literal flag names on the command line. Renaming one changes what
     * users must type.
     */
    SETTINGS("settings"),
    CONFIG("config"),
    HELP("help"),
    MODE("mode"),
    VERSION("version"),
    DEBUG("debug"),
    RESTORE_ON_FAIL("restore_on_fail"),
    NO_CONSOLE("noconsole"),
    CONSOLE("console"),
    CREATE_SAMPLE("create_sample_file"),
    CLEAR_RECOVERY_DATA("clear_recovery_data");

    private final String val;

    public String val(){
        return this.val;
    }

    CliOption(String val){
        this.val = val;
    }
}
