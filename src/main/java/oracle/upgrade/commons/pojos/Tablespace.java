/*
 * Read-only record of one tablespace's space figures and attributes. It is filled once through the
 * constructor and read back through getters, with no calculation of its own.
 */
package oracle.upgrade.commons.pojos;

public class Tablespace {

        /**
         * Set only in the constructor, and the class has no setters, so no value changes after
         * construction.
         */
        private String name;
        private long inUse;
        private long allocatedToTbs;
        private long autoExtendAvail;
        private long available;
        private long reqForUpgrade;
        private long toIncrease;
        private long minReqForUpgrade;
        private long addAllocForUpgrade;
        private String fileNameInTbs;
        private boolean aFileHasAutoExtendOn;
        private boolean isTempTbs;
        private boolean isLocallyManaged;
        private String contents;
        private boolean isUndoTbs;


    /**
     * Near the end, the parameter order differs from the field order: isTempTbs, isUndoTbs,
     * isLocallyManaged and then contents. Positional callers must follow this signature rather
     * than the field list. Nothing is validated; every figure is stored as given.
     */
    public Tablespace(String name, long inUse, long allocatedToTbs, long autoExtendAvail, long available,
                      long reqForUpgrade, long toIncrease, long minReqForUpgrade, long addAllocForUpgrade,
                      String fileNameInTbs, boolean aFileHasAutoExtendOn, boolean isTempTbs, boolean isUndoTbs, boolean isLocallyManaged, String contents) {
        this.name = name;
        this.inUse = inUse;
        this.allocatedToTbs = allocatedToTbs;
        this.autoExtendAvail = autoExtendAvail;
        this.available = available;
        this.reqForUpgrade = reqForUpgrade;
        this.toIncrease = toIncrease;
        this.minReqForUpgrade = minReqForUpgrade;
        this.addAllocForUpgrade = addAllocForUpgrade;
        this.fileNameInTbs = fileNameInTbs;
        this.aFileHasAutoExtendOn = aFileHasAutoExtendOn;
        this.isTempTbs = isTempTbs;
        this.isUndoTbs = isUndoTbs;
        this.isLocallyManaged = isLocallyManaged;
        this.contents = contents;
    }

    public String getName() {
        return name;
    }

    public long getInUse() {
        return inUse;
    }

    public long getAllocatedToTbs() {
        return allocatedToTbs;
    }

    public long getAutoExtendAvail() {
        return autoExtendAvail;
    }

    public long getAvailable() {
        return available;
    }

    public long getReqForUpgrade() {
            return reqForUpgrade;
    }

    public long getToIncrease() {
        return toIncrease;
    }

    public long getMinReqForUpgrade() {
        return minReqForUpgrade;
    }

    public long getAddAllocForUpgrade() {
        return addAllocForUpgrade;
    }

    public String getFileNameInTbs() {
        return fileNameInTbs;
    }

    public boolean isaFileHasAutoExtendOn() {
        return aFileHasAutoExtendOn;
    }

    public boolean isUndoTbs() {
        return isUndoTbs;
    }

    public boolean isTempTbs() {
        return isTempTbs;
    }

    public boolean isLocallyManaged() {
        return isLocallyManaged;
    }

    public String getContents() {
        return contents;
    }
}
