package oracle.upgrade.commons.pojos;

/**
 * Details of a tool error code: the code, its cause and the action to take (e.g. "Rerun").
 */
public final class Error {

    private final String error;
    private final String cause;
    private final String action;

    public Error(String error, String cause, String action) {
        this.error = error;
        this.cause = cause;
        this.action = action;
    }

    public String getError() {
        return error;
    }

    public String getCause() {
        return cause;
    }

    public String getAction() {
        return action;
    }
}
