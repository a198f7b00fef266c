package oracle.upgrade.commons.pojos;

/**
 * Row of the restoration tables: a job and its task state.
 */
public final class RestoreObj {

    private final Integer jobId;
    private final String status;

    public RestoreObj(int jobId, String status) {
        this.jobId = jobId;
        this.status = status;
    }

    public Integer getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }
}
