/*
 * Holds the state of one database job: a fixed id and name, the current stage, operation and
 * status, text fields, timing, per-container group names, a string context map and per-stage time
 * marks. Callers move the job along with setStage, setOperation and setStatus, call pulse to
 * refresh lastUpdate, and record stage timing with setStartMark and then setEndMark. Stage,
 * operation and status start null and must be set before the name getters, toString or hashCode
 * run. No method synchronizes, and the maps and mark list are handed out live.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * This represents a job to be executed on a database. The conversion is
 * initiated as a job which will go through a number of stages and perform a
 * specific operation at each stage
 */
public final class Job implements Serializable {

    /**
     * Changing this value makes previously serialized Job instances fail to deserialize.
     */
    private static final long serialVersionUID = 7092553284846186997L;
    private final int jobid;
    private final String dbname;
    /**
     * These three stay null until set, and getStageName, getOperationName, getStatusName, toString
     * and hashCode dereference them.
     */
    private Stage stage = null;
    private Operation operation = null;
    private Status status = null;
    private String details = null;
    private String errorDetails = null;
    private String message = null;
    private LocalDateTime startTime = null;
    private LocalDateTime endTime = null;
    /**
     * This is set at construction and moved forward only by pulse, so it is never null.
     */
    private LocalDateTime lastUpdate = LocalDateTime.now();
    private boolean monitor = false;
    private boolean isSameVerCnvCDB = false;
    private String nonCdbStep = null;
    
    /**
     * Maps a container name to one group name, and a later add for the same container replaces the
     * earlier one.
     */
    private final Map<String, String> grps = new HashMap<>();
    private final Map<String, JobState> jobState = new HashMap<>();
    private final Map<String, String> jobContext = new HashMap<>();
    /**
     * Holds one Mark per stage at most, because setStartMark reuses an existing mark for a stage
     * rather than adding a second.
     */
    private final List<Mark> marks = new ArrayList<>();

    /**
     * A two-digit year with slash-separated date parts, then 24-hour hours and minutes; the start
     * and end formatters use the same pattern.
     */
    public static final String DATE_FORMAT = "yy/MM/dd HH:mm";
    private static final String PULSE_FORMAT = "HH:mm:ss";
    /**
     * Produces eight digits (year, month, day) with no separators, for use in log names.
     */
    private static final String LOG_FORMAT = "yyyyMMdd";

    public Job(final int jobid, final String dbname) {
        this.jobid = jobid;
        this.dbname = dbname;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Throws NullPointerException if no operation has been set.
     */
    public String getOperationName() {
        return operation.toString();
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusName() {
        return status.toString();
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * A null message is ignored and the previous message is kept. Only the platform line separator
     * is turned into a space, then the text is cut to its first 20 characters, so a 25-character
     * message keeps characters 0 to 19.
     */
    public void setMessage(String message) {
        int max = 20;
        if (message == null) {
            return;
        }
        message = message.replace(System.lineSeparator(), " ");
        if (message.length() > max) {
            message = message.substring(0, max);
        }
        this.message = message;
    }

    /**
     * @return the lastUpdate
     */
    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Shows only the time of day, for example hours, minutes and seconds with colons, and it
     * cannot fail because lastUpdate is never null.
     */
    public String getFormattedLastUpdateTime() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(PULSE_FORMAT);
        return getLastUpdate().format(formatter);
    }

    /**
     * Publish a pulse to indicate the job is active
     */
    public void pulse() {
        lastUpdate = LocalDateTime.now();
    }

    /**
     * Returns "N/A" until setStartTime has been called with a non-null value.
     */
    public String getFormattedStartTime() {
        if ( getStartTime() == null ) {
            return "N/A";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");
        return getStartTime().format(formatter);
    }

    /**
     * @return the startTime
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    public String getFormattedEndTime() {
        if ( getEndTime() == null ) {
            return "N/A";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");
        return getEndTime().format(formatter);
    }

    /**
     * @return the endTime
     */
    public LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the jobid
     */
    public int getJobId() {
        return jobid;
    }

    /**
     * @return the dbname
     */
    public String getDbname() {
        return dbname;
    }

    @Override
    public String toString() {
        // lastUpdate is appended in its default LocalDateTime form, not in a formatted pattern.
        return "jobid: " + jobid + " dbname: " + dbname + " stage: " + getStageName() + " operation: "
                + getOperationName() + " status: " + getStatusName() + " message: "
                + message + " startTime: " + getFormattedStartTime() + " lastUpdate: " + lastUpdate
                + " endTime: " + getFormattedEndTime() + " monitored: " + isMonitored();
    }

    /**
     * @return the stage
     */
    public Stage getStage() {
        return stage;
    }

    public String getStageName() {
        return stage.toString();
    }

    /**
     * @param stage the stage to set
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @return the details
     */
    public String getDetails() {
        return details;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * @return the errorDetails
     */
    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * @param errorDetails the errorDetails to set
     */
    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    /**
     * rmGrpName removes the mapping, and getGrpName then returns null for that container.
     */
    public void addGrpName(String container, String grpName){
        grps.put(container, grpName);
    }
    public void rmGrpName(String container){
            grps.remove(container);
    }
    public String getGrpName(String container){
        return  grps.get(container);
    }

    /**
     * Returns the live map, so callers add and change job states directly in it.
     */
    public Map<String, JobState> getJobState() {
        return jobState;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public boolean isMonitored() {
        return monitor;
    }

    public void setMonitored(boolean enable) {
        monitor = enable;
    }

    /**
     * A missing key yields a marker string instead of null; for example, key "x" gives
     * "UnknownContextValue_x". A key present but mapped to null returns null, so use containsKey
     * to tell the cases apart.
     */
    public String getJobContext(String key) {
        if (jobContext.containsKey(key)) {
            return jobContext.get(key);
        }
        return "UnknownContextValue_" + key;
    }

    public void addJobContext(String key, String value) {
        jobContext.put(key, value);
    }

    /**
     * startTime must be set first, or this throws NullPointerException.
     */
    public String getLogExtension() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FORMAT);
        return getStartTime().format(formatter);
    }

    public boolean containsKey(String key) {
        return jobContext.containsKey(key);
    }

    @Override
    public int hashCode(){
        final int prime = 31;
        int result = stage.hashCode();
        result = prime * result + status.hashCode();
        result = prime * result + operation.hashCode();
        return result;
    }

    public boolean isSameVerCnvCDB() {
        return isSameVerCnvCDB;
    }

    public void setSameVerCnvCDB(boolean sameVerCnvCDB) {
        isSameVerCnvCDB = sameVerCnvCDB;
    }

    public String getNonCdbStep() {
        return nonCdbStep;
    }

    public void setNonCdbStep(String nonCdbStep) {
        this.nonCdbStep = nonCdbStep;
    }

    /**
     * Outside the SETUP stage this does nothing. In SETUP it discards all marks and records a
     * fresh SETUP start mark.
     */
    public void initializeMarks(){
        // only performed during setup state
        if ( getStage() != Stage.SETUP ){
            return;
        }
        marks.clear();
        setStartMark(Stage.SETUP);
    }

    /**
     * An existing mark for the stage gets its start reset to now. Otherwise a new Mark built from
     * the stage alone is appended, and this branch does not set its start.
     */
    public void setStartMark( Stage stage){
        for (Mark m : marks) {
            if (m.getStage() == stage) {
                m.setStart(LocalDateTime.now());
                return;
            }
        }
        // add a new mark
        Mark m = new Mark(stage);
        marks.add(m);
    }
    /**
     * Returns the start of the first mark for the stage, or an empty Optional when the stage has
     * no mark.
     */
    public Optional<LocalDateTime> getStartMark(Stage stage){
        for (Mark m : marks) {
            if (m.getStage() == stage) {
                return m.getStart();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns false and creates nothing when the stage has no mark, so setStartMark must run first
     * for that stage.
     */
    public boolean setEndMark(Stage stage){
        for (Mark m : marks) {
            if (m.getStage() == stage) {
                m.setEnd(LocalDateTime.now());
                return true;
            }
        }
        return false;
    }

    public Optional<LocalDateTime> getEndMark(Stage stage) {
        for (Mark m : marks) {
            if (m.getStage() == stage) {
                return m.getEnd();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the live list, so changes by callers affect the mark lookups above.
     */
    public List<Mark> getMarks(){
        return marks;
    }
}
