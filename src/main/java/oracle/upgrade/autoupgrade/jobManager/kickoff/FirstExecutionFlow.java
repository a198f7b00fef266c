/*
 * Launches every configured database job on a first run. Outside UPGRADE mode it first checks each
 * database with PreBootDBHealth, and if any check fails it sets the shared AutoUpgMain.jobsDone
 * latch to zero and returns without scheduling anything. Otherwise it sizes the latch to the
 * number of databases. For each database it takes a job number, records paths, the log directory
 * and job data, builds the directory tree, works out a start delay and hands an AutoUpgDispatcher
 * to the scheduler. Each dispatcher is also stored in the shared jobs map under the lower-cased
 * database name.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.helpers.PreBootDBHealth;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

class FirstExecutionFlow extends AbstractFlow {

	private final Language lang = Language.getInstance();
	private final Map<String, AutoUpgDispatcher> jobs;
	private final ScheduledExecutorService scheduler;
	private final ManageStatus manageStatus;
	private final UpgLogger logger;

	FirstExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, 
			AutoUpgDispatcher> jobs) {
		
		super(logger);
		this.logger = logger;
		this.scheduler = scheduler;
		this.jobs = jobs;
		this.manageStatus = ManageStatus.getInstance();
	}

	@Override
	void executeWorkFlow() {

		boolean exitFlag = false;
		
		// The pre-boot health checks are skipped only in UPGRADE mode.
		boolean canWeQuery = !AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE);
		
		if(canWeQuery) {
			for(UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
				logger.info(lang.entxt("JS_19", uc.getDbName()));
				PreBootDBHealth dbHealth = new PreBootDBHealth(uc, logger, AutoUpgMain.settings.getDepMode());
				// Every database is checked before the decision is made, so every failing name
				// gets reported, not just the first one.
				if(!dbHealth.verifyDatabases()) {
					exitFlag = true;
					String data = String.join(",", dbHealth.getInvDatabases());
					String msg1 = lang.entxt("JOBS_DBNOTMPTS", data);
					String msg2 = lang.txt("JOBS_DBNOTMPTS", data);
					System.err.println(msg2);
					logger.error(msg1, msg2);
				}
			}
			
			if(exitFlag) {
				logger.warn(lang.entxt("JS_1"));
				// A latch with a count of zero lets anything awaiting jobsDone continue at once,
				// since no job was scheduled.
				AutoUpgMain.jobsDone = new CountDownLatch(0);
				return;
			}
		}
		
		// One count for each configured database, matching the jobs scheduled below.
		AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.settings.getDbs().size());
		
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

		
		// Gap in seconds between successive NOW jobs: 4 normally and 80 in DEPLOY mode.
		long timeDistance = 4;
		if(AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)) {
			timeDistance = 20 * timeDistance;
		}
		
		try {
			// Starts one step below zero, so the first NOW job adds timeDistance and lands on a
			// globalDelay of 0.
			long globalDelay = -1 * timeDistance;
			for(UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
				logger.info(lang.entxt("JS_20", uc.getDbName()));
				
				int jobId = calculateJobId();
				manageStatus.setJobNo(uc.getDbName(), jobId);
				
				addPaths(uc, jobId);
				
				manageStatus.getStatus().setLogDirectory(
						uc.getDbName(), 
						uc.path(Directories.JOB_DIRECTORY.name())
				);
				
				saveJobData(jobId, uc);
				createDirTree(uc);
				
				LocalDateTime nowTime = LocalDateTime.now();
				LocalDateTime jobStartTime = nowTime;
				// Stays 1 unless a parsed start time replaces it, so a NOW job, or a job whose
				// start time fails to parse, gets one extra second of delay.
				long seconds = 1;
				
				try {
					// "NOW" jobs are staggered by timeDistance seconds each
					if(uc.getStartTime().equalsIgnoreCase("NOW")) {
						globalDelay += timeDistance;
					} else {
						// The start time must match dd/MM/yyyy HH:mm:ss. Any other text throws and
						// lands in the catch below.
						LocalDateTime jobTime = LocalDateTime.parse(uc.getStartTime(), formatter);
						seconds = ChronoUnit.SECONDS.between(nowTime, jobTime); 
						// For a present or past time, jobStartTime stays at nowTime and no delay
						// message is logged.
						if(seconds > 0) {
							jobStartTime = jobTime;
							logger.info(
									lang.entxt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds),
									lang.txt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getDbName(), uc.getStartTime(), nowTime, seconds)
							);
						}
					}
				} catch(Exception e) {
					// Only a warning is logged here. The finally block still schedules the job,
					// and seconds is still 1, so it runs after one second.
					logger.warn(
							lang.entxt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime), 
							lang.txt("JS_3", jobId, uc.getDbName(), uc.getStartTime(), nowTime)
					);
				} finally {
					// For "NOW" jobs outside DEPLOY mode, the delays come out as 1, 5, 9 and so
					// on. A timed job waits only its own offset from now. A past time
					// gives zero or a negative delay.
					long delay = uc.getStartTime().equalsIgnoreCase("NOW") ? globalDelay + seconds : seconds;
					// Relies on an entry for this jobId already being present in the shared
					// jobsTable.
					Job cJob = AutoUpgMain.jobsTable.get(jobId);
					if(uc.getStartTime().equalsIgnoreCase("NOW")) {
						// A NOW job records now plus its computed delay. A timed job keeps its
						// parsed time, or now if that time had passed.
						jobStartTime = jobStartTime.plus(delay, ChronoUnit.SECONDS);
					}
					
					cJob.setStartTime(jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime());
					cJob.setDetails(lang.txt("JS_4", jobStartTime));
					
					UpgLogger xlogger = Utilities.createLogger(cJob, uc);
					AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, jobId, xlogger, AutoUpgMain.settings);
					// A zero or negative delay makes the executor run the dispatcher at once.
					scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS);
					logger.info(lang.entxt("JS_24", uc.getDbName(), jobId));
					// If two database names differ only in case, the later dispatcher replaces the
					// earlier one in the map, though both stay scheduled.
					jobs.put(uc.getDbName().toLowerCase(), dispatcher);
				}

				logger.info( 
						lang.entxt("JOBMANAGER_JOB_LAUNCHED", uc.getSID(), jobId) 
				);
					
				saveJobId(jobId);
			}
			logger.info( 
					lang.entxt("JS_5") 
			);
			// Settings are saved once, after every database has been scheduled.
			saveSettings();
			
		} catch(Exception e) {
			// Any failure, including one from saveSettings, ends the run with an
			// IllegalStateException. Dispatchers already handed to the scheduler are not cancelled
			// here.
			logger.error( lang.entxt("JS_6") , e);
			throw new IllegalStateException(lang.txt("JS_32"));
		}
	}
}
