/*
 * Prints the live threads outside the "system" thread group as a table of id, name and state,
 * sorted by ascending id. Threads come from the key set of a Thread.getAllStackTraces snapshot,
 * and the stack traces themselves are ignored. The third column, headed by the TB_JOBID text,
 * shows each thread's state.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.lang.Language;

public final class Tasks extends Cmd {
    private final Language lang = Language.getInstance();
    @Override
    public void execute() {
        TableBuilder<Thread> tableBuilder = new TableBuilder<>();

        tableBuilder.addColumn(lang.txt("TB_ID"), Thread::getId);
        tableBuilder.addColumn(lang.txt("TB_NAME"), Thread::getName);
        tableBuilder.addColumn(lang.txt("TB_JOBID"), Thread::getState);

        List<Thread> threadSet = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            try {
                Thread thread = entry.getKey();
                // A thread that ends after the snapshot returns a null group from getThreadGroup,
                // so the name lookup throws.
                if (!thread.getThreadGroup().getName().equals("system")) {
                    threadSet.add(thread);
                }
            }catch (NullPointerException e) {
                // threads without a group are skipped
            }
        }

        // Ids are compared explicitly, giving the same order as Long.compare without casting a
        // long difference to int.
        threadSet.sort((t1, t2) -> {
            if (t1.getId() == t2.getId()) {
                return 0;
            }

            return t1.getId() < t2.getId() ? -1 : 1;
        });

        System.out.println(tableBuilder.createString(threadSet));
    }
}
