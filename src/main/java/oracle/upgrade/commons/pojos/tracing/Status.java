package oracle.upgrade.commons.pojos.tracing;

/**
 * Status of a job.
 */
public enum Status {
    RUNNING,
    FINISHED,
    ERROR,
    ABORTED
}
