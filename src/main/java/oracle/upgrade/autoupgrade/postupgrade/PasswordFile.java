/*
 * Copies the database's password file from the source Oracle home into the target home as one
 * post-upgrade step, using dbs/orapw<SID> off Windows and database\PWD<SID>.ora on Windows.
 * executeStep delegates to copyPasswordFile. An existing target file is left as is, a present
 * source is copied with its attributes, and a missing source is only logged. The outcome is kept
 * in passwordStatus and passwordException, which getDetails and getENDetails read to build the
 * localized and English reports; until the step has run they report PENDING.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Copies the password files from the src to the trg home
 */
public class PasswordFile implements PostUpgradeStep {
	private final Language lang = Language.getInstance();

	private final Path sourcePwdFile;
	private final Path targetPwdFile;
	private final UpgradeConfig upgcfg;
	private final UpgLogger logger;
	/**
	 * Set to FAILURE when the copy throws IOException, otherwise to SUCCESS, including when the
	 * target already exists or the source is missing.
	 */
	private PostActions.PostStatus passwordStatus = PostActions.PostStatus.PENDING;
	/**
	 * Assigned only together with FAILURE, which is why the detail methods read it only in that
	 * state.
	 */
	private IOException passwordException;

	public PasswordFile(UpgradeConfig upgcfg, UpgLogger logger) {
		this.upgcfg = upgcfg;
		this.logger = logger;
		String oracleSid = upgcfg.getSID();
		String sourceHome = upgcfg.getSourceHome();
		String targetHome = upgcfg.getTargetHome();
		// Example: SID orcl with source home /u01/src gives /u01/src/dbs/orapworcl; on Windows it
		// would be C:\src\database\PWDorcl.ora.
		if (!Constants.IS_WINDOWS) {
			sourcePwdFile = Paths.get(sourceHome, "dbs", "orapw" + oracleSid);
			targetPwdFile = Paths.get(targetHome, "dbs", "orapw" + oracleSid);
		} else {
			sourcePwdFile = Paths.get(sourceHome, "database", "PWD" + oracleSid + ".ora");
			targetPwdFile = Paths.get(targetHome, "database", "PWD" + oracleSid + ".ora");
		}
	}

	/**
	 * Copy PWD/orapw files from source oracle home database/dbs to target home database/dbs
	 *
	 * @throws AutoUpgException if the copy fails
	 */
	private void copyPasswordFile() throws AutoUpgException {
		logger.info(lang.entxt("START"));
		logger.info(lang.entxt("BEGIN") + lang.entxt("PASSWORD_FILE_COPY"));
		try {

			// The target is checked first so an existing password file in the new home is never
			// replaced; Files.copy without REPLACE_EXISTING would throw FileAlreadyExistsException
			// anyway.
			if (Files.exists(targetPwdFile)) {
				logger.info(lang.entxt("FILE_EXISTS", targetPwdFile), lang.txt("FILE_EXISTS", targetPwdFile));
			} else if (Files.exists(sourcePwdFile)) {
				logger.info(lang.entxt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile),
						lang.txt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile));
				Files.copy(sourcePwdFile, targetPwdFile, StandardCopyOption.COPY_ATTRIBUTES);
				logger.info(lang.entxt("PASSWORD_FILE_DOPYSUCCEED"), lang.txt("PASSWORD_FILE_DOPYSUCCEED"));
			} else {
				// Neither file exists: this is logged at info level and the step still ends with
				// SUCCESS.
				logger.info(lang.entxt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile),
						lang.txt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile));
			}

		} catch (IOException e) {
			// Status and exception are recorded before throwing so the later detail reports show
			// the failure; only the English message carries e.getMessage().
			logger.info(lang.entxt("PASSWORD_FILE_COPY_FAIL"), lang.txt("PASSWORD_FILE_COPY_FAIL"));
			String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
			String msgloc = lang.txt("IOEXCEPTION_ERROR");
			logger.error(msgeng, e, msgloc);
			passwordStatus = PostActions.PostStatus.FAILURE;
			passwordException = e;
			throw new AutoUpgException(Constants.ERROR1512);
		} finally {
			// Runs on success and failure alike, so the END and STOP markers always close the
			// step's log block.
			logger.info(lang.entxt("END") + lang.entxt("PASSWORD_FILE_COPY"));
			logger.info(lang.entxt("STOP"));
		}
		// Reached only when no IOException was thrown.
		passwordStatus = PostActions.PostStatus.SUCCESS;
	}

	@Override
	public void executeStep() throws AutoUpgException {
		copyPasswordFile();
	}

	@Override
	public String getMessage() {
		return lang.txt("PASSWORD_FILE_MSG");
	}

	@Override
	public String getDetails() {
		// FAILURE implies passwordException was set, so toString is never called on null here.
		String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : lang.txt("NONE");
		return lang.txt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(),
				lang.txt(passwordStatus.name()), exceptionDetails);
	}

	@Override
	public String getENDetails() {
		String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : lang.entxt("NONE");
		return lang.entxt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(),
				lang.entxt(passwordStatus.name()), exceptionDetails);
	}
}
