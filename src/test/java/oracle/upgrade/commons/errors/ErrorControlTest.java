/*
 * Checks how ErrorControl.printError and ErrorManagement turn an error code into error, cause,
 * action and message, using the texts that Language loads from the properties bundles. Each
 * printJobError call builds a new logger in the temp directory, prints the error for a job, stops
 * the logger and reads job.log back, so every case also checks that the error text reached the
 * log. The texts are loaded in a static BeforeAll, because the Language instance is shared by
 * every test in the JVM.
 */
package oracle.upgrade.commons.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The details of an error code come from the errors bundle as Language loads it, whether the
 * exception message carries a detail or not, and "Rerun" is the action that makes the dispatcher
 * retry.
 */
class ErrorControlTest {

    @TempDir
    Path dir;

    /**
     * Singleton, so texts that one test loads into it stay visible to later tests in the same JVM.
     */
    private static final Language lang = Language.getInstance();

    /**
     * Language loads its files once per JVM: load the default files unless an earlier test
     * already did.
     */
    @BeforeAll
    static void loadTexts() {
        // entxt gives the key itself back when no text is loaded for it, so an unchanged key means
        // the default files still need loading.
        if (lang.entxt(Constants.ERROR1402 + Constants.err).equals(Constants.ERROR1402 + Constants.err)) {
            Language.getInstanceWithDefaultResources();
        }
    }

    @Test
    void theThreeBundlesLoadTogetherWithNoSharedKey() throws IOException {
        // Collects the keys of all bundles, so a key defined in two files fails at its second
        // sighting.
        Set<String> seen = new HashSet<>();
        for (String bundle : new String[] {Constants.COMMON_LANG_TEXT, Constants.AUTOPREUPGRADE_LANG_TEXT,
                Constants.ERROR_MANAGEMENT_LANG_TEXT}) {
            Properties texts = new Properties();
            // Each bundle's English file is read straight from the classpath, beside Language, so
            // its keys can be compared with what Language loaded.
            try (InputStream in = Language.class.getResourceAsStream(bundle + "_en.properties")) {
                // Properties.load with a raw stream reads ISO-8859-1, so a UTF-8 reader is passed
                // instead.
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (String key : texts.stringPropertyNames()) {
                assertTrue(seen.add(key), key + " is in two files");
                // A key counts as not loaded when Language echoes it back; a property whose value
                // equals its own key is exempt, since its echo and its text would be the same.
                assertFalse(lang.entxt(key).equals(key) && !texts.getProperty(key).equals(key), key + " not loaded");
            }
        }
        // txt fills the LM_1 text with the deploy mode, which prints as the enum's name ANALYZE.
        assertEquals("Logger started, mode ANALYZE", lang.txt("LM_1", DeployMode.ANALYZE));
    }

    private ErrorManagement printJobError(String exceptionMessage) throws IOException {
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("job.log").create();
        Job job = new Job(101, "ORCL");
        job.setStage(Stage.GRP);
        // The returned ErrorManagement holds the code printError chose; the assertion below looks
        // up that code's .err text in the log.
        ErrorManagement errorManagement = ErrorControl.printError(exceptionMessage, logger, dir.toString(), job);
        logger.stopLogger();
        String log = new String(Files.readAllBytes(dir.resolve("job.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains(lang.entxt(errorManagement.getErrorDetails().getError() + Constants.err)), log);
        return errorManagement;
    }

    @Test
    void exceptionMessageWithAndWithoutDetail() throws IOException {
        // The getMessage text of an AutoUpgException built from a code alone is what printError
        // parses, and UPG-1402 comes back as the error.
        ErrorManagement plain = printJobError(new AutoUpgException(Constants.ERROR1402).getMessage());
        assertEquals("UPG-1402", plain.getErrorDetails().getError());
        assertEquals(lang.entxt("UPG-1402.CAUSE"), plain.getErrorDetails().getCause());
        // Guards the echo case: a cause equal to its own key would also pass the equality above
        // when the bundle lacks the text.
        assertFalse(plain.getErrorDetails().getCause().equals("UPG-1402.CAUSE"), "cause not in the bundle");
        assertTrue(plain.getMessage().contains(lang.txt("UPG-1402.ERROR")));
        assertFalse(plain.getErrorDetails().getAction().equals("Rerun"));

        ErrorManagement detailed = printJobError(
                new AutoUpgException(Constants.ERROR1401 + "#startup upgrade failed").getMessage());
        assertEquals("UPG-1401", detailed.getErrorDetails().getError());
        assertTrue(detailed.getMessage().contains(lang.txt("UPG-1401.ERROR")));
        assertTrue(detailed.getMessage().contains("startup upgrade failed"));

        // A message without a code, as IllegalStateException carries, is reported under UPG-1000.
        ErrorManagement uncoded = printJobError("Error preparing PDB$SEED");
        assertEquals(Constants.ERROR1000, uncoded.getErrorDetails().getError());
        assertTrue(uncoded.getMessage().contains("Error preparing PDB$SEED"));
    }

    @Test
    void onlyRetryableErrorsAskToRerun() throws IOException {
        // UPG-1302 carries the action Rerun, whereas UPG-1316 here and UPG-1402 in the previous
        // test carry some other action.
        assertEquals("Rerun", printJobError(new AutoUpgException(Constants.ERROR1302).getMessage())
                .getErrorDetails().getAction());
        assertFalse(printJobError(new AutoUpgException(Constants.ERROR1316).getMessage())
                .getErrorDetails().getAction().equals("Rerun"));
    }

    @Test
    void configurationErrorsTakeTheirArguments() {
        // fromErrorCode takes the code, then the values that fill its text; the list of statuses
        // prints in List.toString form as [OPEN, MOUNTED].
        String message = ErrorManagement.fromErrorCode(Constants.ERROR4001, "ORCL", DBStatus.CLOSED,
                DeployMode.DEPLOY, Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED)).getMessage();
        assertTrue(message.contains("ORCL"), message);
        assertTrue(message.contains("CLOSED"), message);
        assertTrue(message.contains("[OPEN, MOUNTED]"), message);
        // No '{' may remain, so no placeholder of the ERROR4001 text is left unfilled.
        assertFalse(message.contains("{"), message);
    }
}
