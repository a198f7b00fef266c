package oracle.upgrade.commons.pojos;

/**
 * A rollback segment of the database.
 */
public final class RSInfo {

    private final String segName;
    private final String tbsName;
    private final String status;
    private final long auto;
    private final long inuse;
    private final long next;
    private final long maxExt;

    /**
     * @param segName segment name
     * @param tbsName tablespace name
     * @param status  segment status
     * @param auto    autoextensible flag
     * @param inuse   space in use, in KB
     * @param next    next extent size, in KB
     * @param maxExt  maximum number of extents
     */
    public RSInfo(String segName, String tbsName, String status, long auto, long inuse, long next, long maxExt) {
        this.segName = segName;
        this.tbsName = tbsName;
        this.status = status;
        this.auto = auto;
        this.inuse = inuse;
        this.next = next;
        this.maxExt = maxExt;
    }

    public String get_seg_name() {
        return segName;
    }

    public String get_tbs_name() {
        return tbsName;
    }

    public String get_status() {
        return status;
    }

    public long get_auto() {
        return auto;
    }

    public long get_inuse() {
        return inuse;
    }

    public long get_next() {
        return next;
    }

    public long get_max_ext() {
        return maxExt;
    }
}
