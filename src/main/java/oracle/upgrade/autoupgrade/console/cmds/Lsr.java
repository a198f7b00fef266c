/*
 * Console command that lists the restore queue as a two-column table of job id and task state,
 * sorted by job id and followed by a total line. Each queue entry is copied into a RestoreObj so
 * the table builder can read both columns through getters.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.RestoreObj;
import oracle.upgrade.commons.pojos.TaskState;

/**
 * Class responsible to handle the operating list
 */
public final class Lsr extends Cmd {
    private final Language lang = Language.getInstance();

    /**
     * Operation list, by default it loads the information for the restore queue
     * ordered by the job number
     */
    public Lsr() { }

    @Override
    protected void execute() {
        // An empty restore queue prints a notice instead of an empty table.
        if (AutoUpgMain.restoreQueue.size() == 0) {
            System.out.println(this.lang.entxt("RQ_NOTHING"));
            return;
        }

        final TableBuilder<RestoreObj> tableBuilder = new TableBuilder<>();

        tableBuilder.addColumn(this.lang.txt("TB_JOBID"), RestoreObj::getJobId);
        tableBuilder.addColumn(this.lang.txt("TB_STATUS"), RestoreObj::getStatus);

        final List<RestoreObj> objList = new ArrayList<>();
        for (final Map.Entry<Integer, TaskState> e : AutoUpgMain.restoreQueue.entrySet()) {
            // The state is stored by its enum name, for example IN_PROGRESS, so the status column
            // shows that constant.
            objList.add(new RestoreObj(e.getKey(), e.getValue().name()));
        }

        // Sorting gives job-id order regardless of the queue map's iteration order.
        objList.sort(Comparator.comparing(RestoreObj::getJobId));

        // The total line counts the listed entries, so a queue holding jobs 4 and 9 reports 2.
        System.out.println(
            tableBuilder.createString(objList) + System.lineSeparator() + this.lang.entxt("RQ_TOTAL", objList.size())
        );
    }
}
