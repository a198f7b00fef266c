/*
 * Watches job progress on a daemon thread and, as an Observer of each job's BackBone, reacts to
 * every job update. Each update refreshes the checkpoint and HTML state report (deploy or upgrade
 * mode only), reports a job that stopped with an error or queues an automatic restore for it,
 * feeds the per-database MonitorState, and counts the shared jobsDone latch down once per database
 * when its job is done. The thread waits until the latch exists and then starts an event loop of
 * monitoring tasks. It then blocks on the latch and, once the latch reaches zero, sends "exit",
 * stops the loop and either checkpoints or cleans the state files.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.jobManager.aloop.StageStopper;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.reports.HtmlReporter;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.autoupgrade.utils.security.SetProtection;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class JobsMonitor extends Thread implements Observer {
    private final Language lang = Language.getInstance();
    /**
     * One entry per configured database name, created in the constructor; update and the restore
     * logic look entries up by job.getDbname(), so a job's name must match a configured one
     * exactly. A repeated name keeps only the last config.
     */
    private final Map<String,MonitorState> dbMonitorState = new HashMap<>();
    private final SetProtection setProtection = new SetProtection();
    private final EventLoop eventLoop;
    private final Settings settings;
    private final UpgLogger logger;
    private final StateKeeper watchdog;
    private final boolean reportingIsRequired;
    private final HtmlReporter htmlReporter;



    public JobsMonitor(Settings settings) {

        this.setName("jobs_mon");
        this.setDaemon(true);

        this.settings=settings;
        this.logger=settings.getLogger();
        this.eventLoop = EventLoop.newInstance(logger);
        this.htmlReporter = new HtmlReporter(settings.getAutoUpgLogs() + File.separator + "state.html",logger);


        boolean isDeploy=settings.getDepMode().equals(DeployMode.DEPLOY);
        boolean isUpgrade=settings.getDepMode().equals(DeployMode.UPGRADE);
        // A mode cannot equal both constants, so the XOR is true exactly when the mode is DEPLOY
        // or UPGRADE; only then do checkpoints and the HTML report run, and watchdog stays null
        // otherwise.
        this.reportingIsRequired = isDeploy ^ isUpgrade;
        if(this.reportingIsRequired)
            this.watchdog= StateKeeper.newInstance(AutoUpgMain.jobsTable,settings);
        else
            this.watchdog = null;

        for (UpgradeConfig uc : settings.getDbs())
            dbMonitorState.put(uc.getDbName(), new MonitorState(uc, logger));

    }


    @Override
    public void run(){

        // Polls every 500 ms until the latch is created and every job it counts is in the jobs
        // table (a resumed run has already counted its finished jobs down). An interrupt is only
        // logged, and polling goes on.
        while(AutoUpgMain.jobsDone == null || AutoUpgMain.jobsDone.getCount()>JobsReporter.getAllJobs().size()){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logger.warn(lang.entxt("JM_1"),e);
            }
        }

        // The tasks run in the order added; the loop is stopped only in autoShutdownSequence,
        // after the latch reaches zero.
        this.eventLoop.addLast(new MonAssistant(settings,dbMonitorState))
                .addLast(new FilesProtector(settings,setProtection))
                .addLast(new StageStopper(settings))
                .start();

        this.autoShutdownSequence();


    }

    private void autoShutdownSequence(){

        logger.info(lang.entxt("START"));

        try {
            // Blocks until checkForJobCompletion has counted down every job; "exit" then goes on
            // the command queue before the event loop stops and the state files are handled.
            AutoUpgMain.jobsDone.await();
            AutoUpgMain.cmdQueue.put("exit");
            this.eventLoop.stop();
            this.closeBackupJobs();
            // Logs each live thread outside the "system" group, or with no group at all, to show
            // what is still alive at shutdown.
            Thread.getAllStackTraces().keySet().forEach(thread ->{

                boolean threadGroup = thread.getThreadGroup() != null;
                if(threadGroup) {
                    if (!thread.getThreadGroup().getName().equalsIgnoreCase("system"))
                        logger.info(lang.entxt("JM_2",thread.getName(),thread.isDaemon()));
                }
                else{
                    logger.info(lang.entxt("JM_2",thread.getName(),thread.isDaemon()));
                }
            });

        }  catch (InterruptedException e) {
            logger.error(e.getMessage(),e);
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("CLOSE"));
    }

    private void closeBackupJobs(){

        for (Job job : JobsReporter.getAllJobs())
            setProtection.setProtections(job,settings,logger);

        // Outside console mode, if any job has not finished successfully, the state files are kept
        // and a checkpoint is written instead; in console mode, or when every job finished,
        // cleanup always goes ahead.
        if((!settings.isConsole() && JobsReporter.getFinishedJobs().size() != JobsReporter.getAllJobs().size())) {
            if(this.reportingIsRequired)
                this.watchdog.createCheckpoint();
            return;
        }
        logger.info(lang.entxt("JM_3"));

        File stateFiles = new File(settings.getConfigFilesBase());
        if(!stateFiles.exists() || !stateFiles.isDirectory())
            return;

        File[] files = stateFiles.listFiles();
        if(files==null){
            logger.warn(lang.entxt("JM_4"));
            return;
        }

        if(this.watchdog != null)
            this.watchdog.stop();

        // Files whose name contains the jobs index marker are kept and all others are deleted; a
        // failed delete is only logged.
        for (File file : files)
            if(!file.getName().contains(Parameters.JOBS_INDEX.val()))
                if(!file.delete())
                    logger.warn(lang.entxt("JM_ERR_ON_CLEAN",file.getAbsoluteFile()));

    }


    /**
     * Called from update before MonitorState.update, so isRestoring() reflects the previous update
     * plus any pending restore request.
     */
    private void reportSickJob(Job job){


        //see if the job have to be restored
        // first time is detected that need to throw the event

        logger.info(lang.entxt("JM_SICKJOB",job.getDbname()));

        UpgradeConfig uc = dbMonitorState.get(job.getDbname()).getUpgradeConfig();

        String logUSer = "autoupgrade_"+job.getLogExtension()+ "_user.log";
        String logs = uc.path(Directories.JOB_DIRECTORY.name()) + File.separator + logUSer;
        boolean isRestoration = uc.isRestoration();
        boolean isRestoreOnFail = this.settings.isRestoreOnFail();


        if(isRestoreOnFail && isRestoration ){


            // A restore is already running or was requested, for example the restore itself just
            // failed: the request flag is cleared and no second restore is queued, which lets
            // checkForJobCompletion treat the job as done.
            if(dbMonitorState.get(job.getDbname()).isRestoring()){ // skip duplicated RESTORE
                dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);
                return;
            }
            try {

                System.err.print(lang.txt("JM_AUTO_RESTORE_MESSAGE",job.getDbname(),job.getStageName(),logs)); // always print interactively
                logger.error(lang.entxt("JM_AUTO_RESTORE_MESSAGE",job.getDbname(),job.getStageName(),logs));

                // Set before the command is queued so that, until the restore stage reports in,
                // isRestoring() stays true and the stopped job is not counted as completed.
                dbMonitorState.get(job.getDbname()).setRestoreInitiated(true);

                AutoUpgMain.cmdQueue.put("restore -job "+ job.getJobId());

            } catch (InterruptedException e) {

                // The command was never queued, so the flag is cleared and the job can complete
                // normally.
                dbMonitorState.get(job.getDbname()).setRestoreInitiated(false);
                logger.warn(lang.entxt("JM_6", job.getJobId()));

            }


            return;
        }

        // Reported once per error streak: MonitorState.update clears the flag only on a non-error
        // status, so repeated ERROR updates stay silent.
        if(!dbMonitorState.get(job.getDbname()).isErrorReported()) {

            System.err.print(lang.txt("JM_SICKJOB_REPORT",job.getDbname(),job.getStageName(),job.getOperationName(),job.getStatusName(),job.getErrorDetails(),logs));

            logger.error(lang.entxt("JM_SICKJOB_REPORT",job.getDbname(),job.getStageName(),job.getOperationName(),job.getStatusName(),job.getErrorDetails(),logs));
            dbMonitorState.get(job.getDbname()).setErrorReported();
        }
    }


    @Override
    public void update(Observable observable, Object arg){

        if(this.reportingIsRequired) {
            this.watchdog.createCheckpoint();
            this.htmlReporter.updateReport();
        }

        // The observable must be a BackBone; any other type throws ClassCastException.
        BackBone up = (BackBone)observable;

        Job job = up.getJob();

        if(job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
            reportSickJob(job);
            job.setMonitored(false);
        }

        // Runs after reportSickJob, so the restore logic always sees the flags left by the
        // previous update.
        dbMonitorState.get(job.getDbname()).update(job);

        checkForJobCompletion(job);

    }

    private void checkForJobCompletion(Job job){


        boolean jobDone = false;
        // Outside console mode any stop that is not tied to a restore counts, even a failed one;
        // in console mode only a successful finish does.
        if(!AutoUpgMain.settings.isConsole() )
            if(job.getOperation()==Operation.STOPPED && !dbMonitorState.get(job.getDbname()).isRestoring())
                jobDone=true;

        if(JobsMonitor.checkForSuccessfulJob(job))
            jobDone=true;

        // The flag is per database and never reset, so the latch drops at most once per configured
        // name even when later updates arrive.
        if(dbMonitorState.get(job.getDbname()).isLatchDecremented())
            jobDone=false;


        if(jobDone ) {

            this.logger.info(lang.entxt("JOB_COMPLETED",job.getJobId()),lang.txt("JOB_COMPLETED",job.getJobId()));
            System.out.println(lang.entxt("JOB_COMPLETED",job.getJobId()));
            logger.info(lang.entxt("JM_COUNTDOWN",job.getJobId()));
            AutoUpgMain.jobsDone.countDown();
            dbMonitorState.get(job.getDbname()).setLatchDecremented();
        }

    }

    /**
     * Example: in ANALYZE mode a job that has an end time and stopped FINISHED at PRECHECKS
     * qualifies, while one stopped at an earlier stage does not. The database name is trimmed
     * before the final-stage lookup.
     */
    public static boolean checkForSuccessfulJob(Job job){

        if(job.getEndTime()==null)
            return false;

        return job.getStage() == JobsReporter.calculateFinalStage(job.getDbname().trim()) &&
                job.getStatus() == Status.FINISHED && job.getOperation()==Operation.STOPPED;

    }


}
