/*
 * Resumes jobs on a later run, working from the entries already in AutoUpgMain.jobsTable. It sizes
 * the jobsDone latch to that table and restores progress and status from the status directory of
 * the first configured database. It then goes through each job. Jobs without a matching database
 * config, or already judged successful, are counted down. GRPRESTORE jobs are skipped. Every other
 * job gets a new dispatcher, which is added to the scheduler and to the shared jobs map.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

class ReExecutionFlow extends AbstractFlow {

	private final Language lang = Language.getInstance();
	private final Map<String, AutoUpgDispatcher> jobs;
	private final ScheduledExecutorService scheduler;
	private final UpgLogger logger;
	
	ReExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AutoUpgDispatcher> jobs) {
		super(logger);
		this.logger = logger;
		this.scheduler = scheduler;
		this.jobs = jobs;
	}

	@Override
	void executeWorkFlow() {
		AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.jobsTable.entrySet().size());
		
		// Needs at least one configured database, because get(0) throws on an empty list.
		String statusDir = AutoUpgMain.settings.getDbs().get(0).path(Directories.STATUS_DIR.name());
		
		ProgressStatusRecovery recovery = new ProgressStatusRecovery(statusDir, logger);
		
		recovery.recoverStatus();
		
		for(Map.Entry<Integer, Job> e : AutoUpgMain.jobsTable.entrySet()) {
			Job pJob = e.getValue();
			@SuppressWarnings("unused")
			int jobId = e.getKey();
			
			UpgradeConfig dbConfig = AutoUpgMain.settings.getDbSettings(pJob.getDbname());
			if(dbConfig == null) {
				System.out.println(lang.txt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()));
				logger.warn(
						lang.entxt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId()),
						lang.txt("JM_ERR_RESUMING", pJob.getJobId(), pJob.getDbname(), pJob.getJobId())
				);
				// The job cannot run without its config, so it is counted off the latch here.
				AutoUpgMain.jobsDone.countDown();
				continue;
			}

			// This job is neither rescheduled nor counted down in this loop.
			if(pJob.getStage() == Stage.GRPRESTORE) {
				continue;
			}
			
			if(!JobsMonitor.checkForSuccessfulJob(pJob)) {
				// The delay is derived from the stored Job rather than from the config's start
				// time.
				long seconds = calculateJobStartTime(pJob);
				UpgLogger xlogger = Utilities.createLogger(pJob, dbConfig);
				AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(dbConfig, pJob.getJobId(), xlogger, AutoUpgMain.settings);
				scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS);
				// Keyed by the lower-cased database name, the same as in the first-run flow, so
				// lookups behave alike after either flow.
				jobs.put(dbConfig.getDbName().toLowerCase(), dispatcher);
				logger.info(lang.entxt("JM_JOB_RESUMED", dbConfig.getSID(), pJob.getJobId()));
			} else {
				logger.info(lang.entxt("JM_COUNTDOWN", pJob.getJobId() ));
				AutoUpgMain.jobsDone.countDown();
			}
			
		}
	}

}
