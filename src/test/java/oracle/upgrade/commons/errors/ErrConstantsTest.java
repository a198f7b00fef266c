/*
 * Checks which sample output lines each ErrConstants pattern reports, passing every pattern
 * through flagged together with IGNORE_ERRORS. One test also requires SQL_ERRORS to fit a whole
 * line, not only a part of it, and another covers STOP_ERRORS and WARNINGS.
 */
package oracle.upgrade.commons.errors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The patterns as CheckForErrors applies them to a line: an error pattern found and the ignore
 * pattern not found.
 */
class ErrConstantsTest {

    /**
     * find lets the pattern hit anywhere in the line, and && short-circuits, so IGNORE_ERRORS is
     * tried only on lines the kind pattern already found.
     */
    private static boolean flagged(ErrConstants kind, String line) {
        return kind.getRegex().matcher(line).find()
                && !ErrConstants.IGNORE_ERRORS.getRegex().matcher(line).find();
    }

    @Test
    void sqlErrorsFlagOraPlsAndSp2LinesButNotTheIgnoredOnes() {
        assertTrue(flagged(ErrConstants.SQL_ERRORS, "ORA-01722: invalid number"));
        assertTrue(flagged(ErrConstants.SQL_ERRORS, "PLS-00201: identifier 'X' must be declared"));
        assertTrue(flagged(ErrConstants.SQL_ERRORS, "SP2-0310: unable to open file \"x.sql\""));
        assertTrue(flagged(ErrConstants.SQL_ERRORS, "ORA-00600: internal error code, arguments: [1]"));
        // Database passes a missing pfile as this synthetic line.
        assertTrue(flagged(ErrConstants.SQL_ERRORS, "ORA-01078:/u01/tmp/during_upgrade_pfile_orcl.ora"));

        // The ORA-00942 and ORA-00955 lines must come out unflagged: either SQL_ERRORS misses them
        // or IGNORE_ERRORS catches them, and flagged does not tell which.
        assertFalse(flagged(ErrConstants.SQL_ERRORS, "ORA-00942: table or view does not exist"));
        assertFalse(flagged(ErrConstants.SQL_ERRORS, "ORA-00955: name is already used by an existing object"));
        assertFalse(flagged(ErrConstants.SQL_ERRORS, "Table created."));
        // A code that does not start the line, as after a REASON: prefix, must not be reported.
        assertFalse(flagged(ErrConstants.SQL_ERRORS, "REASON: ORA-01722: invalid number"));
        // Compilation warnings fall under WARNINGS, not SQL_ERRORS, as stopErrorsAndWarnings
        // asserts.
        assertFalse(flagged(ErrConstants.SQL_ERRORS, "Warning: Package Body altered with compilation errors."));
    }

    @Test
    void sqlErrorsMatchTheWholeLineForTheTimeZoneReader() {
        Pattern sqlErrors = ErrConstants.SQL_ERRORS.getRegex();
        // matches needs the whole input to fit the pattern, unlike find in flagged, so a pattern
        // that only finds the code would pass flagged yet fail here.
        assertTrue(sqlErrors.matcher("ORA-01722: invalid number").matches());
        assertFalse(sqlErrors.matcher("DONE_PROCESSING_SCRIPT[/x/utltz_upg_check.sql]").matches());
    }

    @Test
    void stopErrorsAndWarnings() {
        assertTrue(flagged(ErrConstants.STOP_ERRORS, "ORA-01034: not available"));
        assertTrue(flagged(ErrConstants.STOP_ERRORS, "ORA-03113: end-of-file on communication channel"));
        // STOP_ERRORS takes ORA-01034 and ORA-03113 but not ORA-01722, so for that code it is
        // narrower than SQL_ERRORS.
        assertFalse(flagged(ErrConstants.STOP_ERRORS, "ORA-01722: invalid number"));

        assertTrue(flagged(ErrConstants.WARNINGS, "Warning: Package Body altered with compilation errors."));
        assertFalse(flagged(ErrConstants.WARNINGS, "ORA-01722: invalid number"));
    }
}
