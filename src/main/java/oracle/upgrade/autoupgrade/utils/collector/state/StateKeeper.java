package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

/**
 * Checkpoints the jobs table to the state file through a KaiserWriter that rotates over four
 * redundancy files.
 */
public final class StateKeeper {
	// Language
	private final Language lang = Language.getInstance();
	// Where the state file is
	private final File stateFile;
	private final UpgLogger logger;
	// Controlled maps
	private final Map<Integer, Job> jobsTable;
	// Used for persist some data
	private final KaiserWriter writer;
	// Singleton instance
	private static StateKeeper instance = null;
	// Some constants
	private final static int TOTAL_REDUNDANCY_FILES = 4;

	/**
	 * Constructor that is controlled internally
	 * 
	 * @param jobsTable A java.util.Map<Integer, Job> with all the jobs that have
	 *                  been coordinated inside AutoUpgrade
	 * @param settings  AutoUpgrade's settings
	 */
	private StateKeeper(Map<Integer, Job> jobsTable, Settings settings) {
		// Logger and files
		this.logger = settings.getLogger();
		// Held by reference, so each checkpoint serializes the map as it is at that moment.
		this.jobsTable = jobsTable;
		// This path becomes the KaiserWriter control file. If it already has content, its stored
		// file count is used instead of four.
		this.stateFile = new File(settings.getStateFile());
		// Let's create a KaiserWriter to allow fail-safe operation
		this.writer = KaiserWriter.newInstance(stateFile.getAbsolutePath(), TOTAL_REDUNDANCY_FILES);
	}

	/**
	 * Acquire a new instance of this class... of course its a SingletonPattern
	 * 
	 * @return an instance of StateKeeper
	 */
	public static StateKeeper newInstance(Map<Integer, Job> jobsTable, Settings settings) {
		// Not synchronized. After the first call, the arguments are ignored and the first instance
		// is returned.
		if (instance == null) {
			instance = new StateKeeper(jobsTable, settings);
		}
		return instance;
	}

	/**
	 * Serialize the jobs map and persist it through the KaiserWriter
	 */
	public void createCheckpoint() {
		// No jobs, no need to serialize him
		if (jobsTable.size() == 0) {
			// Skipping an empty table means an empty map never becomes the most recent checkpoint.
			return;
		}
		// Serialize map
		byte[] buffer = null;
		try {
			buffer = ObjectSerializer.serialize(jobsTable);
		} catch (IOException e) {
			logger.warn(lang.entxt("SK_1", stateFile.getAbsoluteFile()), e);
		}
		if (buffer == null) {
			// A serialization failure is only logged, and no checkpoint is written.
			return;
		}
		// The best way to write the file
		try {
			writer.saveData(buffer);
		} catch (IOException e) {
			logger.warn(lang.entxt("SK_2", stateFile.getAbsoluteFile()), e);
		}
	}

	/**
	 * Close all the files used
	 */
	public void stop() {
		logger.info(lang.entxt("SK_8"));
		writer.closeFiles();
	}
}
