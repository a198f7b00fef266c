/*
 * Defines the contract for reporting a job's progress: its number and database name, the current
 * check and fixup stages, per-container stage progress, check and fixup tallies by container and
 * class, and the checks or fixups that errored or failed. The contract also covers writing the
 * status out as JSON, which may throw UpgException, and marking the job done and computing its
 * overall percentage.
 */
package oracle.upgrade.commons.pojos;

import java.util.Map;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.pojos.tracing.Stage;

public interface JobProgress {
	public void setDBCheckStage(int dbCheckStage);

	public void setFixupStage(Stage fixupStage);

	public int getJobNo();

	public void setJobNo(int jobNo);

	public String getDbName();

	public StageProgress getStageProgress(String container);

	public void update(String msg);

	public void writeJsonStatus() throws UpgException;

	public void updatePDBChecksRun(String container, String className, int status, String phaseName);
	
	public void updatePDBFixupsRun(String container, String className, int status, String phaseName);

	/**
	 * The check map is keyed by check name with an Integer value, and initFixups takes the same
	 * shape for fixups.
	 */
	public void initChecks(Map<String, Integer> checkNameMap);
	
	public void initFixups(Map<String, Integer> checkNameMap);

	public void setCurrentStage(String grpName);

	public void addCheckWithError(String grpName, String container, String checkName);
	
	public void addFixupWithError(String grpName, String container, String checkName);

	public void addCheckFailed(String grpName, String container, String checkName);
	
    public void setJobDone();

    public void computeTotalPercentCompleted();
}
