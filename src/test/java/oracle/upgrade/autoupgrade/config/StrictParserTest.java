/*
 * Splits each command line on single spaces and gives the words to CLIParamsVerifier. Accepted
 * lines must validate. Rejected lines must fail with exactly the message that Language builds for
 * the matching rule key and arguments, except for the two exclusive-group cases, where only the
 * failure itself is checked.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import oracle.upgrade.commons.lang.Language;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Which option combinations the command line accepts, and which rule rejects the others.
 */
class StrictParserTest {

    /**
     * The expected texts are built through the same Language instance, so the tests depend on
     * message keys and arguments, not on the wording.
     */
    private static final Language lang = Language.getInstance();

    static Stream<String> accepted() {
        return Stream.of(
                "-help",
                "-version",
                "-create_sample_file config",
                "-create_sample_file SETTINGS",
                "-config u.cfg -mode analyze",
                "-mode Deploy -config u.cfg -settings s.cfg -noconsole -restore_on_fail -debug",
                "-config u.cfg -clear_recovery_data");
    }

    @ParameterizedTest
    @MethodSource
    void accepted(String line) {
        CLIParamsVerifier verifier = new CLIParamsVerifier(line.split(" "));
        // The parse error is shown as the failure message when a line is refused.
        assertTrue(verifier.isValid(), verifier.getParseExceptionError());
    }

    /**
     * Each case pairs a line with its expected message; null means only the refusal is checked. As
     * the "-mode check" case shows, a refused mode value is reported upper-cased as CHECK.
     */
    static Stream<Arguments> rejected() {
        return Stream.of(
                Arguments.of("", lang.txt("SP_MSG_7")),
                Arguments.of("-config u.cfg -mode analyze stray", lang.txt("SP_ERR_1", "[stray]")),
                Arguments.of("-config a.cfg -config b.cfg -mode analyze", lang.txt("SP_ERR_2", "config")),
                Arguments.of("-debug", lang.txt("SP_MSG_9", "config")),
                Arguments.of("-mode analyze -debug", lang.txt("SP_ERR_3", "mode debug", "config")),
                Arguments.of("-config u.cfg -debug", lang.txt("SP_ERR_7", "config debug", "mode", "clear_recovery_data", "config")),
                Arguments.of("-clear_recovery_data -debug", lang.txt("SP_ERR_8", "clear_recovery_data debug", "clear_recovery_data", "config")),
                Arguments.of("-settings s.cfg -debug", lang.txt("SP_ERR_4", "settings debug", "settings", "config")),
                Arguments.of("-create_sample_file cfg -debug", lang.txt("SP_ERR_5", "create_sample_file", "cfg")),
                Arguments.of("-config u.cfg -mode check", lang.txt("SP_ERR_5", "mode", "CHECK")),
                Arguments.of("-version -debug", lang.txt("SP_ERR_6", "version debug")),
                // exclusive groups, rejected by the option parser itself
                Arguments.of("-help -version", null),
                Arguments.of("-config u.cfg -mode analyze -console -noconsole", null));
    }

    @ParameterizedTest
    @MethodSource
    void rejected(String line, String message) {
        // "".split(" ") gives one empty word rather than none, so the empty line is mapped to an
        // empty array explicitly to reach the SP_MSG_7 rule.
        CLIParamsVerifier verifier = new CLIParamsVerifier(line.isEmpty() ? new String[0] : line.split(" "));
        assertFalse(verifier.isValid());
        if (message != null) {
            assertEquals(message, verifier.getParseExceptionError());
        }
    }
}
