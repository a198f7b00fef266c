package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Ends the boot normally once a request that needs no jobs (help, version, sample file, clearing
 * recovery data) has been served.
 */
public class BootStopRequest extends RuntimeException {
    private static final long serialVersionUID = -3126740218597314721L;

    public BootStopRequest() {
        super();
    }
}
