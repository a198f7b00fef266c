package oracle.upgrade.commons.errors;

import java.util.regex.Pattern;

/**
 * Patterns applied to single lines of SQL*Plus output and upgrade logs. SQL_ERRORS matches the
 * whole of a line that starts with an error code followed by a colon (callers use both matches()
 * and find()); the other patterns are searched with find().
 */
public enum ErrConstants {

    /**
     * A line starting with an ORA-, PLS- or SP2- error code, e.g. "ORA-00942: table or view does
     * not exist".
     */
    SQL_ERRORS("^(ORA|PLS|SP2)-[0-9]+:.*"),

    /**
     * Errors a rerunnable script raises when an object it drops is missing or an object it creates
     * is already there. They do not fail the scan.
     */
    IGNORE_ERRORS("^ORA-(00942|00955|01418|01430|01432|01434|01442|01918|01919|01920|01921|01924|01927"
            + "|02260|02261|02264|02275|02289|02443|04043|04080|38824):"),

    /**
     * Errors after which the database or the session can no longer be used, so the scan stops.
     */
    STOP_ERRORS("^ORA-(00257|01012|01034|01041|01078|01089|01090|01092|03113|03114|04031|01650|01652"
            + "|01653|01654|01688|01691|19809|30036):"),

    /**
     * SQL*Plus warnings, e.g. "Warning: Package Body altered with compilation errors."
     */
    WARNINGS("^Warning:");

    private final Pattern regex;

    ErrConstants(String regex) {
        this.regex = Pattern.compile(regex);
    }

    public Pattern getRegex() {
        return regex;
    }
}
