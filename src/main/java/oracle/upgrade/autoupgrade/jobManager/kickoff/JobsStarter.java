/*
 * Starts the jobs. It runs the bootstrap validations, then picks FirstExecutionFlow or
 * ReExecutionFlow from the settings' first-execution flag and runs it. The chosen flow fills the
 * jobs map that this class owns, and getJobs exposes that map.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.kickoff.verification.InitValidations;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * 
 * Class responsible for the job initialization.
 * 
 *
 */
public final class JobsStarter {
	
	private final Language lang = Language.getInstance();
	
	private final Map<String, AutoUpgDispatcher> jobs;
	private final ScheduledExecutorService scheduler;
	private final UpgLogger logger;
	
	public JobsStarter(ScheduledExecutorService scheduler, UpgLogger logger) {
		// Created empty here and passed by reference to the flow, which adds one dispatcher for
		// each database it schedules.
		jobs = new HashMap<>();
		this.scheduler = scheduler;
		this.logger = logger;
	}
	
	/**
	 * Starting the main flow for starting the jobs
	 * According to the job being a first execution or a continuation
	 */
	public void startMainFlow() {
		
		//Bootstrap validations
		InitValidations validations = InitValidations.createInstance(AutoUpgMain.settings);
		// Runs before any flow is chosen. If it throws, no flow runs and nothing is scheduled.
		validations.runBootstrapValidations();
		
		AbstractFlow flow;
		
		if(AutoUpgMain.settings.isFirstExecution()) {
			logger.info( lang.entxt("JS_16") );
			flow = new FirstExecutionFlow(logger, scheduler, jobs);
		} else {
			logger.info( lang.entxt("JS_17") );
			flow = new ReExecutionFlow(logger, scheduler, jobs);
		}
		
		flow.executeWorkFlow();
	}
	

	public Map<String, AutoUpgDispatcher> getJobs() {
		// Returns the live map, not a copy, so callers see each dispatcher the flow has added.
		return jobs;
	}
}
