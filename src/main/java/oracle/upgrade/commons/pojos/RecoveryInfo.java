package oracle.upgrade.commons.pojos;

/**
 * Fast recovery area of the database and the space the upgrade needs in it. Sizes are in bytes.
 */
public final class RecoveryInfo {

    private final String name;
    private final long limit;
    private final long used;
    private final long avail;
    private final long minFraSize;
    private final long additionalSize;
    private final long minFreespaceReqd;
    private final boolean dbFraSet;
    private final boolean isArchivelogInFra;

    /**
     * @param name              recovery area location
     * @param limit             db_recovery_file_dest_size
     * @param used              space used
     * @param avail             space available
     * @param minFraSize        minimum recovery area size for the upgrade
     * @param additionalSize    space to add to reach minFraSize
     * @param minFreespaceReqd  free space the upgrade needs
     * @param dbFraSet          a recovery area is set
     * @param isArchivelogInFra the archived logs go to the recovery area
     */
    public RecoveryInfo(String name, long limit, long used, long avail, long minFraSize, long additionalSize,
                        long minFreespaceReqd, boolean dbFraSet, boolean isArchivelogInFra) {
        this.name = name;
        this.limit = limit;
        this.used = used;
        this.avail = avail;
        this.minFraSize = minFraSize;
        this.additionalSize = additionalSize;
        this.minFreespaceReqd = minFreespaceReqd;
        this.dbFraSet = dbFraSet;
        this.isArchivelogInFra = isArchivelogInFra;
    }

    public String getName() {
        return name;
    }

    public long getLimit() {
        return limit;
    }

    public long getUsed() {
        return used;
    }

    public long getAvail() {
        return avail;
    }

    public long getMinFraSize() {
        return minFraSize;
    }

    public long getAdditionalSize() {
        return additionalSize;
    }

    public long getMinFreespaceReqd() {
        return minFreespaceReqd;
    }

    public boolean get_db_fra_set() {
        return dbFraSet;
    }

    public boolean get_is_archivelog_in_fra() {
        return isArchivelogInFra;
    }
}
