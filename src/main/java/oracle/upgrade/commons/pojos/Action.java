package oracle.upgrade.commons.pojos;

/**
 * Code returned by a check or a fixup: either the result of Java code already run, or PL/SQL
 * code to be run in the container.
 */
public final class Action {

    public enum Type {
        JAVA, PLSQL
    }

    private final Type type;
    private final String code;

    private Action(Type type, String code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Result of a check done in Java, e.g. "SUCCESS" or "USERS#10".
     */
    public static Action newJavaResult(String result) {
        return new Action(Type.JAVA, result);
    }

    /**
     * PL/SQL block to be run in the container.
     */
    public static Action newPlSqlAction(String code) {
        return new Action(Type.PLSQL, code);
    }

    /**
     * Fixup done in Java; there is no code left to run.
     */
    public static Action newJavaFix() {
        return new Action(Type.JAVA, "");
    }

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }
}
