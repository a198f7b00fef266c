package oracle.upgrade.commons.pojos;

/**
 * Flashback database settings and the use of the recovery area. Sizes are in bytes.
 */
public final class FlashbackInfo {

    private final boolean active;
    private final String name;
    private final long limit;
    private final long used;
    private final long dSize;
    private final long reclaimable;
    private final long files;

    /**
     * @param active      flashback database is on
     * @param name        recovery area location
     * @param limit       space limit
     * @param used        space used
     * @param dSize       size of the flashback logs
     * @param reclaimable reclaimable space
     * @param files       number of files
     */
    public FlashbackInfo(boolean active, String name, long limit, long used, long dSize, long reclaimable,
                         long files) {
        this.active = active;
        this.name = name;
        this.limit = limit;
        this.used = used;
        this.dSize = dSize;
        this.reclaimable = reclaimable;
        this.files = files;
    }

    public boolean isActive() {
        return active;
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

    public long getDSize() {
        return dSize;
    }

    public long getReclaimable() {
        return reclaimable;
    }

    public long getFiles() {
        return files;
    }
}
