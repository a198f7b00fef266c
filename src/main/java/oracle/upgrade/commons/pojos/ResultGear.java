/*
 * Carries the outcome of running one check in one container. The first constructor records a
 * success flag, an error message, an execution-error flag and the CheckResult, while the second
 * records only a status string. Only the status can be changed afterwards.
 */
package oracle.upgrade.commons.pojos;

public class ResultGear {

	private boolean success = false;
	private final String conName;
	private String errorMessage = "No info available";
	// an error at the command executor after statement executed
	private boolean executionError = false;
	private CheckResult result = null;
	private String status = "";
	private final String checkName;;

	/**
	 * The exception argument is stored as executionError. The status stays the empty string.
	 */
	public ResultGear(final boolean success, String conName, final String errorMessage, final boolean exception,
			final CheckResult result, String checkName) {
		this.success = success;
		this.errorMessage = errorMessage;
		this.executionError = exception;
		this.result = result;
		this.conName = conName;
		this.checkName = checkName;
	}

	/**
	 * With this constructor, isSuccessful is false, getResult returns null and the error message
	 * stays "No info available", so callers must not read the result from a status-only instance.
	 */
	public ResultGear(String conName, String checkName, final String status) {
		this.conName = conName;
		this.status = status;
		this.checkName = checkName;
	}

	public boolean isSuccessful() {
		return success;
	}

	public CheckResult getResult() {
		return result;
	}

	public String getConName() {
		return conName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isExecutionError() {
		return executionError;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCheckName() {
		return checkName;
	}

}
