/*
 * Records the outcome of one module run for a database: a module name, an integer status, a UTC
 * update time and a list of errors. It is built either directly, stamping the current UTC time, or
 * from a JSON object carrying moduleName, status, errors and lastUpdateTime. Errors are added
 * through addError and read back as an array copy from getErrors.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Vector;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

public class ModuleStatus {

    private final Language lang = Language.getInstance();
    private String moduleName = " ";
    protected String dbName = " ";
    private int status = 0;

    private Vector<Error> errors = new Vector<Error>();
    private String lastUpdateTime = " ";


    /**
     * A null dbName becomes the localized "NONE" text; otherwise the name is trimmed and
     * lowercased, so " DB1 " becomes "db1". The time is taken once here and is not refreshed by
     * the setters.
     */
    public ModuleStatus(String dbName, String moduleName, int status) {
        this.dbName = dbName == null ? lang.txt("NONE") : dbName.trim().toLowerCase();
        this.moduleName = moduleName;
        this.status = status;
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    /**
     * Every listed key must be present in status and in each error entry. dbName is not read from
     * JSON and keeps its initial " ". Errors pass through the Error constructor, so their info
     * text is rewritten again.
     */
    public ModuleStatus(JsonObject status) {
        this.moduleName = status.getString("moduleName");
        this.status = status.getInt("status");
        JsonArray array = status.getJsonArray("errors");
        for (int i = 0; i < array.size(); i++) {
            JsonObject error = array.getJsonObject(i);
            String cause = error.getString("cause");
            String reason = error.getString("reason");
            String action = error.getString("action");
            String info = error.getString("info");
            boolean isExecutionError = error.getBoolean("isExecutionError");
            String errorMsg = error.getString("errorMsg");
            this.errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
        }
        this.lastUpdateTime = status.getString("lastUpdateTime");
    }

    public int getStatus() {
        return status;
    }

    /**
     * Copies into a new array, so callers cannot add or remove errors through the result, though
     * the Error objects themselves are shared.
     */
    public Error[] getErrors() {
        Error[] ret = new Error[this.errors.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = this.errors.get(i);
        }
        return ret;
    }

    public void addError(String cause, String reason, String action, String info, Boolean isExecutionError, String errorMsg) {
        Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
        errors.add(error);
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Unlike the constructor, this stores the name as given, without trimming or lowercasing.
     */
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void SetModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * An inner class, so each Error keeps a reference to the ModuleStatus that created it.
     */
    class Error {
        private String cause = " ";
        private String reason = " ";
        private String action = " ";
        private String info = " ";
        private boolean isExecutionError = false;
        private String errorMsg = " ";


        Error(String cause, String reason, String action, String info, Boolean isExecutionError, String errorMsg) {
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            // Each occurrence of Constants.NEW_LINE becomes " <br/> " and each double quote
            // becomes a single quote; for example, a, NEW_LINE, "b" turns into a <br/> 'b'.
            // replaceAll treats NEW_LINE as a regular expression, and the Boolean argument is
            // unboxed into the primitive field.
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;
        }

        public String getCause() {
            return cause;
        }

        public String getReason() {
            return reason;
        }

        public String getAction() {
            return action;
        }

        public String getInfo() {
            return info;
        }

        public Boolean getIsExecutionError() {
            return isExecutionError;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setCause(String cause) {
            this.cause = cause;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setInfo(String info) {
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
        }

        public void setIsExecutionError(Boolean isExecutionError) {
            this.isExecutionError = isExecutionError;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

    }

}
