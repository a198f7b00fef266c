package oracle.upgrade.autoupgrade.utils.schema;

import java.time.LocalDateTime;
import java.util.Observable;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * All the utility methods to update the jobstable
 */
public class BackBone extends Observable {

    /**
     * Stays null until setName is called.
     */
    private String T_NAME = null;

    /**
     * Null until setJobId runs. Every update method dereferences it, so setJobId must come first.
     */
    private Job job  = null;

    private Language lang = Language.getInstance();


    /**
     * Binds this instance to the job with the given id and
     * registers the jobs monitor as observer.
     */
    protected void setJobId(int jobID){
        // An id missing from jobsTable leaves job null, and the next update then throws
        // NullPointerException.
        this.job = AutoUpgMain.jobsTable.get(jobID);
        // Observable ignores an observer it already holds, so calling this again for the same
        // monitor does not double the notifications.
        this.addObserver(AutoUpgMain.jobsMonitor);
    }

    public Job getJob() {
        return this.job;
    }

    /**
     * Sets the name
     */
    protected void setName(final String name){
        this.T_NAME  = name;
    }

    public String getName(){
        return this.T_NAME;
    }

    /**
     * handles the pulse for current job
     */
    protected void pulse(){
       this.job.pulse();
    }

    /**
     * Move on to next stage
     *
     * @param stage
     */
    protected void updateStage(final Stage stage) {
        // On a stage change the old stage's mark is closed before the new one opens. Re-entering
        // the current stage only sets its start mark again.
        if (stage != this.job.getStage()) {
            this.setEndMark(this.job.getStage());
            this.setStartMark(stage);
        } else {
            this.setStartMark(stage);
        }
        // Entering any stage resets the job to PREPARING and RUNNING and blanks the message,
        // details and error details. Text from the previous stage never carries over.
        this.job.setStage(stage);
        this.job.setOperation(Operation.PREPARING);
        this.job.setStatus(Status.RUNNING);
        this.job.setMessage("");
        this.job.setDetails("");
        this.job.setErrorDetails("");
        this.setChangedAndNotify();
    }

    /**
     * Update the operation for the running stage
     *
     * @param operation
     */
    protected void updateOperation(final Operation operation) {
        this.job.setOperation(operation);
        this.setChangedAndNotify();
    }

    /**
     * Update Status for the running stage
     *
     * @param status
     */
    protected void updateStatus(final Status status) {
        this.job.setStatus(status);
        this.setChangedAndNotify();
    }

    /**
     * Update details for the running stage
     *
     * @param details
     */
    protected void updateDetails(final String details) {
        this.job.setDetails(details);
        this.setChangedAndNotify();
    }

    /**
     * Update error details for the running stage
     *
     * @param errorDetails
     */
    protected void updateErrorDetails(final String errorDetails) {
        this.job.setErrorDetails(errorDetails);
        this.setChangedAndNotify();
    }

    /**
     * Update Operation and Status for the running
     * stage
     *
     * @param operation
     * @param status
     */
    protected void updateOperationAndStatus(final Operation operation,
                                         final Status status) {
        this.job.setOperation(operation);
        this.job.setStatus(status);
        this.setChangedAndNotify();
    }

    /**
     * Update the operation, status and message for the running
     * stage
     *
     * @param oprn
     * @param status
     * @param message
     */
    protected void updateOperationAndStatusAndMessage(final Operation oprn,
                                                   final Status status,
                                                   final String message) {
        this.job.setOperation(oprn);
        this.job.setStatus(status);
        this.job.setMessage(message);
        this.setChangedAndNotify();
    }

    /**
     * Update the status and message to the job for the
     * running stage.
     *
     * @param status
     * @param message
     */
    protected void updateStatusAndMessage(final Status status,
                                               final String message) {
        this.job.setStatus(status);
        this.job.setMessage(message);
        this.setChangedAndNotify();
    }

    /**
     * Update the Message to the job for the running stage
     *
     * @param message
     */
    protected void updateMessage(final String message) {
        this.job.setMessage(message);
        this.setChangedAndNotify();
    }

    /**
     * Update a Message and Details to the job for the
     * running stage
     *
     * @param message
     * @param details
     */
    protected void updateMessageAndDetails(final String message,
                                        final String details) {
        this.job.setMessage(message);
        this.job.setDetails(details);
        this.setChangedAndNotify();
    }

    /**
     * Rewrite the Stage, Operation, Status
     * and Details for any running stage with the supplied new values.
     *
     * @param stage
     * @param operation
     * @param status
     * @param details
     */
    protected void updateAllFields(final Stage stage, final Operation operation,
                                final Status status, final String details) {
        this.job.setStage(stage);
        this.job.setOperation(operation);
        this.job.setStatus(status);
        this.job.setDetails(details);
        this.setChangedAndNotify();
    }

    /**
     * This and the context and group methods below only pulse the job. They do not notify
     * observers, so the monitor sees the change only on its next read.
     */
    protected void setJobEndTime(){
        this.job.setEndTime(LocalDateTime.now());
        this.pulse();
    }

    protected void resetJobEndTime(){
        this.job.setEndTime(null);
        this.pulse();
    }

    protected void addJobContext(String key, String value){
        this.job.addJobContext(key,value);
        this.pulse();
    }

    protected String getJobContext(String key){
        return this.job.getJobContext(key);
    }

    protected boolean jobContextContainsKey(String key) {
        return this.job.containsKey(key);
    }

    protected void addGrpName(String conID, String grpName){
        this.job.addGrpName(conID, grpName);
        this.pulse();
    }

    protected void rmGrpName(String conID){
        this.job.rmGrpName(conID);
        this.pulse();
    }

    private void setStartMark(final Stage stage){
         this.job.setStartMark(stage);
    }

    protected void setEndMark(final Stage stage){
        // Returns false when the stage has no open mark. That case is only logged as a warning and
        // processing continues.
        boolean markSet = this.job.setEndMark(stage);
        if(!markSet) {
            AutoUpgMain.settings.getLogger().warn(this.lang.entxt("NO_EXISTING_MARK", stage.toString()),
                    this.lang.txt("NO_EXISTING_MARK", stage.toString()));
        }
    }

    /**
     * setChanged is required because notifyObservers does nothing unless the changed flag is set.
     * The pulse happens before observers run.
     */
    private void setChangedAndNotify(){
        this.pulse();
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Neither pulses nor notifies observers.
     */
    protected void setNonCDBToPDBSameVersion(boolean sameVersionValid){
        this.job.setSameVerCnvCDB(sameVersionValid);
    }

}
