/*
 * Points the upgraded database's oratab entry at the new Oracle home as a post-upgrade step.
 * executeStep skips the work when no oratab path applies, as on Windows, and otherwise calls
 * updateOraTab. updateOraTab checks the file, rewrites the first line matching the SID and source
 * home, and records the outcome in oratabStatus and oratabException. getDetails and getENDetails
 * then report that status together with the file path and the failure cause.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Oratab implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    /**
     * Null when the platform lookup finds no oratab, as on Windows; executeStep and the detail
     * methods check for that.
     */
    private final Path oratabFile;
    private final String oracleSid;
    private final String sourceHome;
    private final String targetHome;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    /**
     * oratabException is set whenever the status becomes FAILURE, which lets the detail methods
     * call toString on it.
     */
    private PostActions.PostStatus oratabStatus = PostActions.PostStatus.PENDING;
    private Exception oratabException;

    public Oratab(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        // getOratabPath reads only platform constants, so it can run before the remaining fields
        // are set.
        this.oratabFile = getOratabPath();
        this.oracleSid = upgcfg.getSID();
        this.sourceHome = upgcfg.getSourceHome();
        this.targetHome = upgcfg.getTargetHome();
    }
    
    /**
     * Takes the oratab location from the caller instead of the platform default. A null path here
     * behaves like Windows: executeStep reports success without touching any file.
     */
    public Oratab(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.oratabFile = oratabFile;
        this.oracleSid = upgcfg.getSID();
        this.sourceHome = upgcfg.getSourceHome();
        this.targetHome = upgcfg.getTargetHome();
    }

    /**
     * It is to update the oratab entry after a successful upgrade
     * @throws AutoUpgException
     */
    private void updateOraTab() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("ORATAB_UPDATE", oratabFile));
        
        // A missing oratab is not an error: the step ends with SUCCESS and a warning. An
        // unreadable file fails with ERROR1501 and an unwritable one with ERROR1502, checked in
        // that order.
        if (!Files.exists(oratabFile)) {
            logger.warn(lang.entxt("ORATAB_NOT_FOUND", oratabFile), lang.txt("ORATAB_NOT_FOUND", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            oratabStatus = PostActions.PostStatus.SUCCESS;
            return;
        } else if (!Files.isReadable(oratabFile)) {
            logger.error(lang.entxt("FILE_NOT_READABLE", oratabFile), lang.txt("FILE_NOT_READABLE", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            oratabStatus = PostActions.PostStatus.FAILURE;
            oratabException = new IOException(lang.txt("ORATAB_NOT_READABLE"));
            throw new AutoUpgException(Constants.ERROR1501);
        } else if (!Files.isWritable(oratabFile)) {
            logger.error(lang.entxt("FILE_NOT_WRITABLE", oratabFile), lang.txt("FILE_NOT_WRITABLE", oratabFile));
            logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(lang.entxt("STOP"));
            oratabStatus = PostActions.PostStatus.FAILURE;
            oratabException = new IOException(lang.txt("ORATAB_NOT_WRITABLE"));
            throw new AutoUpgException(Constants.ERROR1502);
        }
        
        // Allowing entry updates one-by-one.
        synchronized (Oratab.class) {
            // The class-level lock makes the read, edit and write of the shared file one unit
            // across all instances in this JVM, so two upgrades running at once cannot overwrite
            // each other's change.
            try {
                List<String> lines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                // SID and home are quoted, so any regex characters in them match literally.
                // lookingAt() needs the line to start with the entry up to the Y/N flag. For example,
                // "orcl:/u01/db19:N" matches SID ORCL, and so does the same line with a trailing
                // comment.
                Pattern pattern = Pattern.compile("^\\s*" + Pattern.quote(oracleSid) + ":" + Pattern.quote(sourceHome) + ":[yn]",
                    Pattern.CASE_INSENSITIVE
                );
                
                boolean matchFound = false;
                
                // Only the first matching line is changed, and the file is written once, right
                // away; later duplicates of the entry stay as they are.
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.lookingAt()) {
                    	// replace swaps every occurrence of the source home text in the line. With
                    	// target home /u01/db21, "orcl:/u01/db19:N" becomes "orcl:/u01/db21:N",
                    	// keeping the SID, the flag and any comment.
                    	lines.set(i, line.replace(sourceHome, targetHome));
            			Utilities.writeAryToFile(lines, oratabFile.toString());
                    	matchFound = true;
                    	break;
                    }
                }
                
                // No matching entry is only logged, and the step still ends in SUCCESS.
                if (matchFound) {
                	 logger.info(lang.entxt("ORATAB_UPDATE_SUCCEED", oratabFile), lang.txt("ORATAB_UPDATE_SUCCEED", oratabFile));
                } else {
                	logger.info(lang.entxt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oratabFile), lang.txt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oratabFile));
                }
            } catch (IOException | UpgException e ) {
                logger.info(lang.entxt("ORATAB_UPDATE_FAIL", oratabFile), lang.txt("ORATAB_UPDATE_FAIL", oratabFile));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
                logger.info(lang.entxt("STOP"));
                oratabStatus = PostActions.PostStatus.FAILURE;
                oratabException = e;
                // The error code is chosen from the exception's type: an IOException
                // gives ERROR1503, and an UpgException gives ERROR1504.
                if (e instanceof IOException) {
                    throw new AutoUpgException(Constants.ERROR1503);
                } else if (e instanceof UpgException) {
                    throw new AutoUpgException(Constants.ERROR1504);
                }
            } 
        }
        // Reached only when nothing was thrown, since the catch rethrows for both of its exception
        // types.
        oratabStatus = PostActions.PostStatus.SUCCESS;
    }

    /**
     * Gets the correspondent oratab path for the different platforms and returns it
     * @return the oratab path, or null on Windows
     */
    private Path getOratabPath() {
        // Solaris keeps oratab under /var/opt/oracle, and other non-Windows platforms under /etc.
        if (!Constants.IS_WINDOWS) {
            return Constants.IS_SOLARIS ? Paths.get("/var", "opt", "oracle", "oratab") : Paths.get("/etc", "oratab");
        }
        
        // No oratab on Windows; null means no oratab file will be updated, resulting in a success
        return null;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        if(oratabFile != null) {
            updateOraTab();
        } else {
            oratabStatus = PostActions.PostStatus.SUCCESS;
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("ORATAB_MSG");
    }

    @Override
    public String getDetails() {
        // Before executeStep the status is PENDING, so NONE is shown; on Windows the path column
        // is empty.
        String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : lang.txt("NONE");
        return lang.txt("ORATAB_DETAILS",
                upgcfg.getDbName(),
                oratabFile != null ? oratabFile.toString() : "",
                lang.txt(oratabStatus.name()),
                exceptionDetails
        );
    }

    @Override
    public String getENDetails() {
        // English counterpart of getDetails, using entxt throughout.
        String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : lang.entxt("NONE");
        return lang.entxt("ORATAB_DETAILS",
                upgcfg.getDbName(),
                oratabFile != null ? oratabFile.toString() : "",
                lang.entxt(oratabStatus.name()),
                exceptionDetails
        );
    }

}
