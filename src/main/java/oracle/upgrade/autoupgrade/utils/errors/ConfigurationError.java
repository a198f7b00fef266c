package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Stops the boot because the command line, the configuration or the environment is not usable.
 * The message is meant for the user.
 */
public class ConfigurationError extends RuntimeException {
    private static final long serialVersionUID = 4407612093358115946L;

    public ConfigurationError(final String msg) {
        super(msg);
    }
}
