package oracle.upgrade.commons.io;

/**
 * The pfiles the tool keeps for a database, one per moment of the upgrade. The prefix names the
 * files: "&lt;prefix&gt;&lt;SID&gt;.ora" and "&lt;prefix&gt;catctl.ora".
 */
public enum PFileScope {

    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    public String getFileNamePrefix() {
        return fileNamePrefix;
    }
}
