/*
 * Mutable holder for one archive destination: its name, destination, status and minimum archive
 * generation. The constructor sets all four values, and each setter replaces one of them. No value
 * is checked, so null strings are stored as given.
 */
package oracle.upgrade.commons.pojos;

public class ArchiveInfo {
    private String destName;
    private String destination;
    private String status;
    private long minArchiveGen;
    
    public ArchiveInfo(String destName, String destination, String status, long minArchiveGen) {
        super();
        this.destName = destName;
        this.destination = destination;
        this.status = status;
        this.minArchiveGen = minArchiveGen;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getMinArchiveGen() {
        return minArchiveGen;
    }

    public void setMinArchiveGen(long minArchiveGen) {
        this.minArchiveGen = minArchiveGen;
    }

}
