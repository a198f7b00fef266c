package oracle.upgrade.autoupgrade.utils.threads;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Polls the JVM's live threads until none of a given set of thread ids is still running.
 */
public class CheckThreads {


    private static final Language lang = Language.getInstance();

    /**
     * Method to verify if the Upgrade has any live threads.
     * The method sleeps 5 seconds between checks.
     *
     * @param listThreadsIds a list conteing the number of the threads created by UpgEngine
     * @param logger an {@link UpgLogger} instance
     * @return true if the threads list is empty
     */
    public static boolean areDbUpgradThreadsDead(List<String> listThreadsIds, UpgLogger logger){
        // Blocks until no id in listThreadsIds matches a live thread, or returns false if the
        // thread is interrupted. Ids are compared as decimal strings of thread ids, and an empty list ends the wait
        // after the first sleep.
        int sleep = 5000;
        boolean match = true;
        while(match){
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // An interrupted sleep keeps the interrupt status and stops waiting.
                Thread.currentThread().interrupt();
                return false;
            }
            long[] ids = bean.getAllThreadIds();
            List<String> list = new ArrayList<String>();
            for (long id : ids) {
                list.add(String.valueOf(id));
            }
            boolean threads = Collections.disjoint(listThreadsIds, list);
            if (threads){
                logger.error(lang.entxt("NO_THREADS_CHECK_THREADS"));
                match = false;
            }else {
                // While any tracked thread is alive, the name of every live thread in the JVM is
                // logged, not just the tracked ones.
                Map<Thread, StackTraceElement[]> traceMap = Thread.getAllStackTraces();
                traceMap.keySet().iterator().forEachRemaining(c -> logger.error(lang.entxt("THREAD_ALIVE"), c.getName()));
            }
        }
        return true;
    }
}
