package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Manages a list of individual AutoUpgrade states to be fixed before the upgrade to avoid side
 * effects such as performance degradation.
 * 
 * We have two important parts in our life cycle object:
 * 1) Save the database state
 * 2) Reset the database to the original state
 * 
 * This class implements the PostUpgradeStep interface because the state restored must be done after
 * the upgrade has finished
 *
 */
public class DBState implements Serializable, PostUpgradeStep {
	
	/**
	 * Saved state files are read back with this class; changing this value makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6274870560754286567L;
	// Language
	private final Language lang = Language.getInstance();
	// Settings for this database
	private final UpgradeConfig upgcfg;
	// Items to check the database state for
	private final List<DBStateItem> dbStateItems = new ArrayList<>();
	// Loggers
	private transient UpgLogger logger;
	// PostActions status and exception
	private transient PostActions.PostStatus dbstateStatus;
	/**
	 * Set whenever the status is FAILURE. getDetails and getENDetails call toString on it in that
	 * case.
	 */
	private transient AutoUpgException dbstateException;

	/**
	 * Constructor to process the upgrade config, recording all database states
	 * to be fixed for the upgrade.
	 * 
	 * @param upgcfg  an UpgradeConfig
	 * @param logger  an UpgLogger to log messages
	 */
	public DBState(UpgradeConfig upgcfg, UpgLogger logger) {
		this.upgcfg = upgcfg;
		this.logger = logger;
		// Check concurrent preference
		dbStateItems.add(new ConcurrentStat(upgcfg, logger));
		// Stays PENDING until the post-upgrade step runs resetStateOnTarget.
		dbstateStatus = PostActions.PostStatus.PENDING;
	}
	
	/**
	 * Default constructor, marks the state as failed because no database state
	 * could be restored.
	 */
	public DBState() {
		// Placeholder used when no saved state exists. ERROR1514 makes executeStep skip the reset
		// and makes the details report a failure. The logger stays null.
		upgcfg = null;
		dbstateStatus = PostActions.PostStatus.FAILURE;
		dbstateException = new AutoUpgException(Constants.ERROR1514);
	}
	
	/**
	 * Save and fix each individual DBState.
	 * 
	 * @throws AutoUpgException if saving fails.
	 */
	public void fixStateOnSource() throws AutoUpgException {
		logger.info(lang.entxt("DBS_SAVING_MSG"));
		boolean fixResult = true;
		for(DBStateItem item : dbStateItems) {
			// The item call comes first so every item runs even after one fails. Any failure
			// raises ERROR1708 once all items have run.
			fixResult = item.fixStateOnSource() && fixResult;
		}
		if (!fixResult) {
			throw new AutoUpgException(Constants.ERROR1708);
		}
	}
	
	/**
	 * Reset every saved dbstate to its original state once the upgrade has finished.
	 * 
	 * @throws AutoUpgException if the state resetting process fails
	 */
	private void resetStateOnTarget () throws AutoUpgException {
		logger.info(lang.entxt("DBS_RESETTING_MSG"));
		boolean resetResult = true;
		for(DBStateItem item : dbStateItems) {
			// Same ordering: every item is reset even after one fails.
			resetResult = item.resetStateOnTarget() && resetResult;
		}
		if (!resetResult) {
			// The status and exception are stored before throwing so the details methods report
			// this failure.
			dbstateStatus = PostActions.PostStatus.FAILURE;
			dbstateException =  new AutoUpgException(Constants.ERROR1513);
			// Throw this exception because the PostUpgStep can't handle this
			throw dbstateException;
		}
		dbstateStatus = PostActions.PostStatus.SUCCESS;
	}
	
	/**
	 * Store db states in a file for future use.
	 * 
	 * @throws AutoUpgException if serialization of DBState fails
	 */
	public void serialize() throws AutoUpgException {
		try {
			logger.info(lang.entxt("DBS_SERIALIZE", getTargetLocation(upgcfg), upgcfg.getDbName()));
			// getTargetLocation yields one file per database name. deserialize must build the same
			// path.
			ObjectSerializer.serialize(this, getTargetLocation(upgcfg), logger);
		} catch (IOException e) {
			logger.warn(lang.entxt("DBS_SERIALIZE_ERR", getTargetLocation(upgcfg), upgcfg.getDbName()), e);
			throw new AutoUpgException(Constants.ERROR1709);
		}
	}
	
	/**
	 * Restore a serialized DBState object.
	 * 
	 * @param logger  an UpgLogger to log messages
	 * @param upgcfg  the UpgradeConfig of the database
	 * @return a DBState object to be restored after the upgrade has finished
	 * @throws AutoUpgException if deserialization of DBState fails
	 */
	public static DBState deserialize(UpgLogger logger, UpgradeConfig upgcfg) throws AutoUpgException {
		Language lang = Language.getInstance();
		DBState dbState;
		try {
			logger.info(lang.entxt("DBS_DESERIALIZE", getTargetLocation(upgcfg)));
			dbState = (DBState) ObjectSerializer.deserialize(getTargetLocation(upgcfg), logger);
		} catch (IOException e) {
			logger.warn(lang.entxt("DBS_DESERIALIZE_ERR", getTargetLocation(upgcfg)), e);
			throw new AutoUpgException(Constants.ERROR1514);
		}
		// Logger as transient is null
		dbState.logger = logger;
	    // Transient fields come back null. Resetting the status to PENDING keeps the details
	    // methods from failing on a null status, and clearing the exception lets executeStep run
	    // the reset.
	    dbState.dbstateStatus = PostActions.PostStatus.PENDING;
		dbState.dbstateException = null;
		// Assign logger to each item of DBState
		for (DBStateItem item : dbState.dbStateItems) {
			// Each item gets the caller's logger before any step runs.
			item.setLogger(logger);
		}
		return dbState;
	}
	
	/**
	 * Return the target location path where the DBS object will
	 * be serialized to be used later.
	 * 
	 * @param upgcfg an UpgradeConfig
	 * @return the target location path on disk
	 */
	private static String getTargetLocation(UpgradeConfig upgcfg) {
		// The path is <config base>/<DB_STATE value>_<dbName>.
		return AutoUpgMain.settings.getConfigFilesBase() + File.separator + Parameters.DB_STATE.val() + "_" + upgcfg.getDbName();
	}

	/* ------------------------------- */
	/* [START] PostUpgradeStep methods */
	/* ------------------------------- */
	@Override
	public void executeStep() throws AutoUpgException {
		// If the saved state couldn't be restored don't execute anything
		if (dbstateException != null && dbstateException.getMessage().contains(Constants.ERROR1514)) {
			// Only the placeholder from the no-arg constructor carries ERROR1514. A freshly
			// deserialized state has no exception, so it proceeds to the reset.
			return;
		}
		resetStateOnTarget();
	}

	@Override
	public String getMessage() {
		return lang.txt("DBS_POSTUPGRADE_MSG");
	}

	@Override
	public String getDetails() {
		// dbstateException is non-null whenever the status is FAILURE, because both failure paths
		// set it.
		String tnsnamesExceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString() : lang.txt("NONE");
		return lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), tnsnamesExceptionDetails);
	}

	@Override
	public String getENDetails() {
		String tnsnamesExceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString() : lang.entxt("NONE");
		return lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), tnsnamesExceptionDetails);
	}
}
