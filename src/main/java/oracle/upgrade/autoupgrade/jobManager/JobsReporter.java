/*
 * Read-only static views over the shared jobs table, each built as a new list by streaming its
 * values and filtering on status and stage. The final stage a job must reach depends on the deploy
 * mode and, in deploy mode, on the database's target CDB setting; the success, running and pending
 * checks all compare against it.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class JobsReporter {

    private JobsReporter() {
    }

    public static List<Job> getAllJobs(){

        return AutoUpgMain.jobsTable.entrySet().stream().map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }
    public static List<Job> getFinishedJobs(){

        return AutoUpgMain.jobsTable.entrySet().stream()
                .filter(e->JobsMonitor.checkForSuccessfulJob(e.getValue()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public static List<Job> getRunningJobs() {

        // Running means the job has neither failed nor been aborted, has left SETUP, and is either
        // short of its final stage or at it with status RUNNING. With final stage POSTUPGRADE, a
        // job at POSTUPGRADE RUNNING counts, while one at POSTUPGRADE FINISHED does not.
        return AutoUpgMain.jobsTable.entrySet().stream().filter(e->{

            Job job = e.getValue();
            Stage targetStage = calculateFinalStage(job.getDbname());
                if(job.getStatus()==Status.ERROR || job.getStatus()==Status.ABORTED)
                    return false;
                else{
                    if(job.getStage() == Stage.SETUP)
                        return false;
                    else if(job.getStage()!=targetStage)
                        return true;
                    else if(job.getStage() == calculateFinalStage(job.getDbname()) && job.getStatus() == Status.RUNNING)
                        return true;
                }
                return false;
        }).map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public static List<Job> getPendingJobs() {

        // Same rules as getRunningJobs except that SETUP-stage jobs count too, so every running
        // job is also pending.
        return AutoUpgMain.jobsTable.entrySet().stream().filter(e->{

            Job job = e.getValue();
            Stage targetStage = calculateFinalStage(job.getDbname());

            if(job.getStatus()==Status.ERROR || job.getStatus()==Status.ABORTED)
                return false;
            else{
                if(job.getStage() == Stage.SETUP)
                        return true;
                else if(job.getStage()!=targetStage)
                    return true;
                else if(job.getStage() == calculateFinalStage(job.getDbname()) && job.getStatus() == Status.RUNNING)
                    return true;
            }

            return false;
        }).map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public static List<Job> getFailedJobs(){

        return AutoUpgMain.jobsTable.entrySet().stream().filter(e->e.getValue().getStatus()==Status.ERROR)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    public static List<Job> getAbortedJobs() {

        return AutoUpgMain.jobsTable.entrySet().stream().filter(e->e.getValue().getStatus()==Status.ABORTED)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }


    public static Stage calculateFinalStage(String dbName){

        DeployMode mode = AutoUpgMain.settings.getDepMode();
        if(mode.equals(DeployMode.ANALYZE))
            return Stage.PRECHECKS;
        else if(mode.equals(DeployMode.FIXUPS))
            return Stage.PREFIXUPS;
        else if(mode.equals(DeployMode.DEPLOY)){

            UpgradeConfig uc=null;
            // The name match ignores case but not surrounding spaces; a name with no configured
            // match throws IllegalArgumentException.
            for(UpgradeConfig c :AutoUpgMain.settings.getDbs()) {
                if (c.getDbName().equalsIgnoreCase(dbName)) {
                    uc = c;
                    break;
                }
            }
            if(uc==null)
                throw new IllegalArgumentException("not allowed "+dbName);

            // When the target CDB is the literal "N/A" the job ends at POSTUPGRADE; any other
            // value, null included, ends at NONCDBTOPDB.
            if("N/A".equals(uc.getTargetCdb()))
                return Stage.POSTUPGRADE;
            else
                return Stage.NONCDBTOPDB;

        }
        else
            return Stage.POSTFIXUPS;
    }

}
