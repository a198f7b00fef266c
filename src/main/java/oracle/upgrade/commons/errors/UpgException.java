package oracle.upgrade.commons.errors;

/**
 * Checked exception of the commons layer.
 */
public class UpgException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpgException(String message) {
        super(message);
    }
}
