/*
 * Prepares the OS-side files for the non-CDB to PDB conversion. An instance edits the compatible
 * parameter in the after-upgrade pfile, the same file NonCDBToPDBDBHelper later opens the database
 * with. Two static helpers serve NonCDBToPDBDBHelper.execCommands. createWindowsCmdFile writes a
 * SQL statement to a .sql file in the temp dir. stdoutReader drains sqlplus output in a background
 * thread, appends it to a log and collects error lines into a list that the caller checks.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBBuilder;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class NonCDBToPDBOSHelper {

    private static final Language lang = Language.getInstance();
    /**
     * PFileManager built without an instance name over the after-upgrade pfile; every read and
     * edit of compatible goes through it.
     */
    private final PFileManager manager;
    private final File afterUpgPFile;
    private final NonCDBToPDBBuilder nonCDBToPDBBuilder;
    private final String COMPATIBLE = "compatible";
    private final UpgLogger upgLogger;

    public NonCDBToPDBOSHelper(NonCDBToPDBBuilder nonCDBToPDBBuilder) {
        this.nonCDBToPDBBuilder = nonCDBToPDBBuilder;
        // Same path the DB helper computes: temp dir + separator + AFTER_UPGRADE prefix + SID +
        // ".ora".
        afterUpgPFile = new File(nonCDBToPDBBuilder.getUc().path(Directories.TEMP_DIR.name())
                + Constants.FILE_SEP
                + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                + nonCDBToPDBBuilder.getUc().getSID() + ".ora");
        this.manager = PFileManager.newInstanceWithoutInstanceName(afterUpgPFile,
                nonCDBToPDBBuilder.getLogger());
        this.upgLogger = nonCDBToPDBBuilder.getLogger();
    }

    /**
     * Joins the values of every "compatible" entry without their quotes, so two entries are
     * concatenated. Returns "no_val" when nothing matches.
     */
    private String getCompatValue() throws IOException {
        String compatibleValue = manager.getParameterValues(COMPATIBLE).stream().
                map(compat -> compat.replace("'", "")).collect(Collectors.joining());
        // An entry holding only quotes also lands here: "''" becomes "" and gives "no_val".
        if (compatibleValue.isEmpty()) {
            upgLogger.info(lang.txt("COMPAT_VALUE_NOT_SET"));
            return "no_val";
        }
        upgLogger.info(lang.txt("COMPAT_VAL", compatibleValue));
        return compatibleValue;
    }

    public void changeCompatValueInPFile() throws AutoUpgException {
        // Fixed value written when compatible is added or raised.
        String targetVersion = "12.2.0";
        try {
            // Case 1: if compatible is absent and the source version starts with "11",
            // compatible=12.2.0 is added. If it is absent but the source is not 11, "no_val" fails
            // the next test, and the else branch logs "no_val".
            if (getCompatValue().equals("no_val")
                    && nonCDBToPDBBuilder.getUc().getSourceVersion().startsWith("11")) {
                upgLogger.info(lang.txt("ADD_COMPAT_VALUE", targetVersion));
                manager.addParameterToPFile(COMPATIBLE, targetVersion);
            } else if (getCompatValue().startsWith("11")) {
                upgLogger.info(lang.txt("UPDATE_COMPAT_VALUE", targetVersion));
                manager.updateParameterValue(COMPATIBLE, targetVersion);
            } else {
                upgLogger.info(lang.txt("COMPAT_VALUE", getCompatValue()));
            }
        } catch (Exception e) {
            // Any exception, including IOException from the pfile, becomes ERROR3000 with the
            // exception text appended right after the code.
            upgLogger.info(Constants.ERROR3000, e);
            throw new AutoUpgException(Constants.ERROR3000 + e.toString());
        }
    }


    // Copies the process output to a log file in a background thread; the returned list is filled as error lines arrive.
    static List<String> stdoutReader(Process process, UpgradeConfig uc, UpgLogger logger) {
        // Thread-safe list, because the reader thread adds lines while the caller may read its
        // size and elements.
        List<String> errorsList = new CopyOnWriteArrayList<>();
        // The thread is started and not joined, so the list returns at once and grows as output
        // arrives; its contents depend on how far reading has got when it is checked.
        new Thread(() -> {
            Path path = Paths.get(uc.path(Directories.NONCDB_TO_PDB_DIR.name())
                    + File.separator + "noncdbtopdb.log");
            StandardOpenOption[] options = new StandardOpenOption[]{
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND
            };
            try (InputStream stdout = process.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                 BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)
            ) {
                String line;
                bw.append("stdout starts").append(System.lineSeparator());
                boolean matchedIgnore = false;
                boolean matchedNotIgnore = false;
                // Error-prefixed lines count as errors unless they report the pdb altered with errors
                Pattern ignorablePat = Pattern.compile(".*pdb\\s+altered\\s+with\\s+errors.*",
                        Pattern.CASE_INSENSITIVE);
                // Anchored at line start, so "ORA-65035: ..." counts but an indented "  ORA-..."
                // does not; matching ignores case.
                Pattern notIgnorablePat = Pattern.compile("^(ORA-|PLS-|Warning|SP2-)",
                        Pattern.CASE_INSENSITIVE);
                while ( (line = br.readLine()) != null) {
                    matchedIgnore = ignorablePat.matcher(line).find();
                    matchedNotIgnore = notIgnorablePat.matcher(line).find();
                    // Every line goes to the log, error or not, and only the filtered ones go to
                    // the list.
                    bw.append(line).append(System.lineSeparator());
                    if (!matchedIgnore && matchedNotIgnore) {
                        errorsList.add(line);
                    }
                }
            } catch (IOException e) {
                logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
                // A read failure adds its message to the list, so the caller treats it as an error
                // too.
                errorsList.add(e.getMessage());
            }
        }, "noncdb_to_pdb-rdr").start();
        return errorsList;
    }

    static String createWindowsCmdFile(String command, UpgradeConfig uc, UpgLogger logger,
                                              String action) {
        // The name is temp dir + separator + action + lower-case db name + ".sql", so repeated
        // runs for the same action and database reuse one file.
        String fileName = uc.path(Directories.TEMP_DIR.name()) +
                Constants.FILE_SEP + action + uc.getDbName().toLowerCase() + ".sql";
        File file = new File(fileName);
        String msgeng = "";
        String msgloc = "";
        // A leftover file is removed first; if it cannot be deleted, the error is logged and null
        // is returned with nothing written.
        if (file.exists() && file.isFile() && !file.delete()) {
            msgeng = lang.entxt("ERROR_DELETING_FILE", fileName, lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_DELETING_FILE", fileName, lang.txt("CONTINUE"));
            logger.error(msgeng, msgloc);
            return null;
        }
        try (FileWriter writer = new FileWriter(file);
            PrintWriter output = new PrintWriter(writer)) {
            // println adds a line break after the statement.
            output.println(command);
            return fileName;
        } catch (IOException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", fileName, lang.txt("CONTINUE"));
            logger.error(msgeng, e, msgloc);
            return null;
        }

    }


}
