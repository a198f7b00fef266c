/*
 * Possible states of a task, declared from QUEUED through FINISHED and FAILED.
 */
package oracle.upgrade.commons.pojos;

public enum TaskState {
    QUEUED,
    PREPARING,
    IN_PROGRESS,
    FINISHED,
    FAILED
}
