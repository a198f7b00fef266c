/*
 * Sets job_queue_processes to 0 in memory on the source database so that job queue processing
 * stops during the drain, and writes a separate log for each container. drainDatabaseJobs runs
 * three steps in a fixed order. prepareTempLoggers fills tmpLogs with one logger per container
 * name, alterJobQueueProcesses looks those loggers up by the same keys to run and record the
 * statement, and cleanUpTempLoggers stops them. In a CDB the keys are CDB$ROOT plus each PDB name;
 * otherwise the single key is the database name.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class AlterJobProcesses
{
	private final Language lang;
	private final UpgradeConfig uc;
	/**
	 * Holds the per-container loggers, keyed by container name, or by the database name for a
	 * non-CDB; prepareTempLoggers fills it and the other two private methods read it, so they must
	 * run after it.
	 */
	private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
	private final UpgLogger logger;
	/**
	 * Holds two statements joined by the platform line separator, with the session setting first
	 * so the system change runs with it in place; CDB$ROOT and each PDB get both, while a non-CDB
	 * gets only the second statement.
	 */
	private final String sqlStmt =
			"alter session set \"_oracle_script\" = true;" + System.lineSeparator() +
			"alter system set job_queue_processes=0 scope=memory;";
	private final String stage;
	
	public AlterJobProcesses(DispatcherHelper dispatcherHelper)
	{
		this.lang = Language.getInstance();
		this.uc = dispatcherHelper.getUc();
		this.logger = dispatcherHelper.getLogger();
		this.stage = dispatcherHelper.getStage();
	}

	private void cleanUpTempLoggers()
	{
		if (uc.isCdb())
		{
			for (String key : tmpLogs.keySet())
			{
				UpgLogger tmp = tmpLogs.get(key);
				tmp.stopStageLogger();
			}
		}
	    else
		{
			UpgLogger tmp = tmpLogs.get(uc.getDbName());
			tmp.stopStageLogger();
		}
	}

	private void alterJobQueueProcesses() throws AutoUpgException
	{
		ExecuteSql sql;
		UpgLogger logger;
		try
		{
			if (uc.isCdb())
			{
				// A missing key yields null here, so the logger.info call below throws and control
				// lands in the catch at the end.
				logger = tmpLogs.get("CDB$ROOT");
				sql = ExecuteSql.execFromSource(logger, uc);
				sql.quickSQL("CDB$ROOT", sqlStmt);
				logger.info(
						lang.entxt("JOBS_STOPPED", uc.getDbName() + "[" + "CDB$ROOT" + "]"));

				if (Utilities.cmpVersions("12.1.0.1", uc.getSourceVersion()) == -1)
				{
					for (String conName : uc.getPdbNamesList())
					{
						logger = tmpLogs.get(conName);
						sql = ExecuteSql.execFromSource(logger, uc);
						sql.quickSQL(conName, sqlStmt);
						logger.info(lang.entxt("JOBS_STOPPED", uc.getDbName() + "[" + conName + "]"));
					}
				}
			}
			else
			{
				logger = tmpLogs.get(uc.getDbName());
				sql = ExecuteSql.execFromSource(logger, uc);

				// The non-CDB case passes a null container name and does not send the
				// _oracle_script session setting.
				sql.quickSQL(null, "alter system set job_queue_processes=0 scope=memory;");
				logger.info(lang.entxt("JOBS_STOPPED", uc.getDbName()));
			}
		}
		catch (Exception e)
		{
			// Any failure, including one partway through the PDB loop, is logged through the
			// dispatcher logger and not rethrown, so the remaining containers are skipped and
			// drainDatabaseJobs still goes on to cleanup.
			this.logger.error(lang.entxt("DISPATCHER_FAILED_CAUSE", e), e);
		}
	}

	private void prepareTempLoggers()
	{
		if (uc.isCdb())
		{
			// Log names take the form stage_container.log in lower case with $ turned into _; for
			// example, stage DRAIN and CDB$ROOT give drain_cdb_root.log. Each logger shares the
			// dispatcher logger's local and incident loggers and its debug setting.
			String lName = this.stage + "_" + "CDB$ROOT".replace("$", "_") + ".log";
			UpgLogger tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
					.shareLocalLoggers(this.logger)
					.shareIncidentLoggers(this.logger)
					.debug(this.logger.isDebug())
					.create();
			tmp.info(this.lang.entxt("DBUI_STARTING_LOG", ("CDB$ROOT")));
			this.tmpLogs.put("CDB$ROOT", tmp);

			for (String conName : uc.getPdbNamesList())
			{
				lName = this.stage + "_" + conName.replace("$", "_") + ".log";
				tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
						.shareLocalLoggers(this.logger)
						.shareIncidentLoggers(this.logger)
						.debug(this.logger.isDebug())
						.create();
				tmp.info(this.lang.entxt("DBUI_STARTING_LOG", (conName)));
				this.tmpLogs.put(conName, tmp);
			}
		}
	    else
		{
			// The non-CDB name skips the $ replacement, so database ORCL with stage DRAIN gives
			// drain_orcl.log.
			String lName = this.stage + "_" + uc.getDbName() + ".log";
			UpgLogger tmp = new UpgLoggerBuilder(uc.path(Directories.DRAIN_DIR.name())).newAppender(lName.toLowerCase())
					.shareLocalLoggers(logger)
					.shareIncidentLoggers(logger)
					.debug(logger.isDebug())
					.create();
			tmp.info(lang.entxt("DBUI_STARTING_LOG", ( uc.getDbName())));
			tmpLogs.put(uc.getDbName(), tmp);
		}
	}

	public void drainDatabaseJobs() throws AutoUpgException
	{
		prepareTempLoggers();
				
		alterJobQueueProcesses();

		cleanUpTempLoggers();
	}
}
