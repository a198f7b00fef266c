/*
 * Checked exception whose message wraps the given text, e.g. "x" becomes "AutoUpgException [x]".
 */
package oracle.upgrade.autoupgrade.utils.errors;

public class AutoUpgException extends Exception {
    private static final long serialVersionUID = 6888604904321879948L;

    public AutoUpgException(final String msg) {
        super("AutoUpgException [" + msg + "]");
    }
}
