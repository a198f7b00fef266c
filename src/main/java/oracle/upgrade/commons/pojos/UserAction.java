package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * Script the user asks to run before or after the upgrade.
 */
public final class UserAction implements Serializable {

    private static final long serialVersionUID = 4120589348264702573L;

    /**
     * Kind of script, given by its extension (.sql, .sh, .ps1, .bat, .cmd).
     */
    public enum Type {
        SQL, SHELL, POWERSHELL, BATCH, CMD
    }

    private static final String NO_ACTION = "N/A";

    private final String script;
    private final Type actionType;
    private final boolean critical;
    private final boolean valid;
    private final boolean undefined;

    private UserAction(String script, Type actionType, boolean critical, boolean valid, boolean undefined) {
        this.script = script;
        this.actionType = actionType;
        this.critical = critical;
        this.valid = valid;
        this.undefined = undefined;
    }

    public static UserAction newUserAction(String script, Type actionType, boolean critical) {
        return new UserAction(script, actionType, critical, true, false);
    }

    /**
     * No action configured ("N/A").
     */
    public static UserAction newValidEmptyUserAction() {
        return new UserAction(NO_ACTION, null, false, true, true);
    }

    /**
     * An action value that could not be parsed.
     */
    public static UserAction newInvalidUserAction() {
        return new UserAction(NO_ACTION, null, false, false, true);
    }

    public String getScript() {
        return script;
    }

    public Type getActionType() {
        return actionType;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * True when there is no script to run.
     */
    public boolean isUndefined() {
        return undefined;
    }

    /**
     * The script, as the console shows it ("N/A" when there is none).
     */
    @Override
    public String toString() {
        return script;
    }
}
