package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;

/**
 * This processor validates that only one instance of AutoUpgrade is running, placing lock in the state folder.
 */
public final class AutoUpgradeLocker extends CLILink {
    private final Language lang = Language.getInstance();

    /**
     * Base constructor for the processor
     */
    public AutoUpgradeLocker() {
    }

    /**
     * This processor validates that only one instance of AutoUpgrade is running, placing lock in the state folder.
     *
     * @param gear settings to populate
     */
    @Override
    public void process(SettingsGear gear) {
        FileChannel fc;
        File file = new File(gear.getLockFile());
        try {
            // CREATE reuses the lock file left by an earlier run or makes a new one. WRITE is
            // required because FileChannel.tryLock takes an exclusive lock, which needs a channel
            // open for writing.
            fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException ioe) {
            throw new ConfigurationError(lang.txt("AUL_LOCK_FILE_ERR", gear.getLogsBase()));
        }

        FileLock fileLock;
        try {
            // tryLock does not block. It returns null when another process already holds the lock.
            fileLock = fc.tryLock();
        } catch (IOException e) {
            try { fc.close(); } catch (IOException ignored) { }
            throw new ConfigurationError(lang.txt("AUL_NO_LOCK_ACQUIRED"));
        }
        
        if (fileLock == null) {
            try { fc.close(); } catch (IOException ignored) { }
            throw new ConfigurationError(lang.txt("AUL_ALREADY_RUNNING"));
        }
        // The channel is deliberately left open and the lock is kept in the gear, because closing
        // the channel would release the lock for the rest of the run.
        gear.setFileLock(fileLock);
        nextLink(gear);
    }
}
