/*
 * Runs a user-supplied SQL script for one database through a sqlplus / as sysdba session. The
 * session comes from the source home before the upgrade and from the target home after it. Only
 * per-database factories exist, and ActionsExecutor's global path has no SQL case, so a global SQL
 * action is rejected there with IllegalArgumentException. ScriptRunner.stdoutReader copies the
 * session output to action_stdout.log in the preupgrade or postupgrade directory while ExecuteSql
 * feeds the script.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Logic for running SQL action. This class SHOULD NOT be used to execute the
 * AutoUpgrade SQLs, only user-supplied SQLs.
 */
class SQLAction implements Executable {
    private final Language lang;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean before;

    private SQLAction(UpgradeConfig uc, UpgLogger logger, boolean before) {
        this.lang = Language.getInstance();
        this.uc = uc;
        this.logger = logger;
        this.before = before;
    }

    static SQLAction beforeAction(UpgradeConfig uc, UpgLogger logger) {
        return new SQLAction(uc, logger, true);
    }

    static SQLAction afterAction(UpgradeConfig uc, UpgLogger logger) {
        return new SQLAction(uc, logger, false);
    }

    @Override
    public void execute() {

        // In a CDB the script targets the root container, CDB$ROOT. For a non-CDB the connection
        // name is the database name.
        String conn = uc.isCdb() ? "CDB$ROOT" : uc.getDbName();
        ExecuteSql sql;
        String actionLog;
        UserAction action;
        String time;
        List<String> sqlplusCmd;

        // before selects every source-side value together: the ExecuteSql environment, the log
        // directory, the action and the sqlplus binary. The else branch selects the target-side
        // set.
        if (before) {
            sql = ExecuteSql.execFromSource(this.logger, this.uc);
            actionLog = uc.path(Directories.PREUPGRADE_DIR.name())
                    + File.separator + "action_stdout.log";
            action = uc.getBeforeAction();
            // time only appears in the critical-error message. Here it reads preupgrade or
            // postupgrade, whereas ScriptRunner uses before or after.
            time = "preupgrade";
            sqlplusCmd = Arrays.asList(
                    uc.getSourceHome() + File.separator + "bin"
                            + File.separator + "sqlplus", "/", "as", "sysdba");
        } else {
            sql = ExecuteSql.execFromTarget(this.logger, this.uc);
            actionLog = uc.path(Directories.POSTUPGRADE_DIR.name())
                    + File.separator + "action_stdout.log";
            action = uc.getAfterAction();
            time = "postupgrade";
            sqlplusCmd = Arrays.asList(
                    uc.getTargetHome() + File.separator + "bin"
                            + File.separator + "sqlplus", "/", "as", "sysdba");
        }

        try {
            ExecuteProcess priv = new ExecuteProcess(sql.getEnv(),
                    this.logger);
            // Execute sqlplus
            Process p = priv.startSqlPlusProcess(uc, conn, sqlplusCmd);
            // The reader starts before the script is sent, so sqlplus output is drained as it is
            // produced.
            ScriptRunner.stdoutReader(p, actionLog, this.logger);
            sql.executeSqlScript(p, conn, action.getScript(), uc, false, false);
        } catch (IOException e) {
            this.logger.warn(lang.entxt("SR_ACTION_EXCEPTION",
                    Utilities.formatTrace(e)));
            // Criticality applies only to an IOException. A critical action stops the flow with
            // IllegalStateException, and a non-critical one logs a warning and returns normally.
            if (action.isCritical()) {
                this.logger.error(lang.entxt("SR_CRITICAL_ERR", time,
                        action.getScript()), lang.txt("SR_CRITICAL_ERR", time,
                        action.getScript()));
                throw new IllegalStateException(
                        "Execution error on critical user action");
            } else {
                this.logger.warn(lang.entxt("SR_ERR_CONTINUE"));
            }
        } catch (InterruptedException ie) {
            // The interrupt flag is restored and the error is logged, but nothing is thrown, even
            // for a critical action.
            Thread.currentThread().interrupt();
            this.logger.error(lang.entxt("SR_INTERRUPTION"));
        }
    }
}
