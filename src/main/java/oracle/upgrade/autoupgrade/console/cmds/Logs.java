/*
 * Console command that shows where logs are kept. It prints the base folder of the configuration
 * files, then one line for each configured database with its SID and log directory, all read from
 * the shared settings in AutoUpgMain.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class responsible to retrieve the log folders where upgrade jobs are
 * running.
 */
public final class Logs extends Cmd {
    private final Language lang = Language.getInstance();

    @Override
    protected void execute() {
        final StringBuilder sb = new StringBuilder(
                this.lang.txt("JOBMANAGER_MAIN_LOGS_FOLDERS", AutoUpgMain.settings.getConfigFilesBase())
                                + Constants.NEW_LINE
        );
        // Databases are listed in the order getDbs() returns them, and each line ends with a line
        // break.
        for (UpgradeConfig uc : AutoUpgMain.settings.getDbs()) {
            sb.append(this.lang.txt("JOBMANAGER_DB_ENTRY_LOGS_FOLDERS", uc.getSID(), uc.getLogDir())).append(Constants.NEW_LINE);
        }

        System.out.println(sb.toString());
    }
}
