/*
 * Records the outcome of one fixup for one container. One constructor records an error message and
 * a runtime-error flag, and the other records a status string. Only the status can change after
 * construction.
 */
package oracle.upgrade.commons.pojos;

public class FixupResult {
	private String status = "";
	private final String checkName;
	private final String conName;
	private String errorMessage = "No info available";
	private boolean runtimeError = false;

	/**
	 * The arguments here are ordered checkName then conName, which is the reverse of the other
	 * constructor. Status stays the empty string.
	 */
	public FixupResult(final String checkName, String conName, String errorMessage, boolean exception) {
		this.checkName = checkName;
		this.conName = conName;
		this.errorMessage = errorMessage;
		this.runtimeError = exception;
	}

	/**
	 * The arguments here are ordered conName then checkName. The error message keeps "No info
	 * available" and runtimeError stays false.
	 */
	public FixupResult(String conName, String checkName, final String status) {
		this.conName = conName;
		this.status = status;
		this.checkName = checkName;
	}

	public String getConName() {
		return conName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isRuntimeError() {
		return runtimeError;
	}

	public String getCheckName() {
		return checkName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
