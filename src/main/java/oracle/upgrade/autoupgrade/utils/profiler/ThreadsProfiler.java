package oracle.upgrade.autoupgrade.utils.profiler;

import java.lang.management.ManagementFactory;

/**
 * Thread counts of this JVM.
 */
public final class ThreadsProfiler {

    private ThreadsProfiler() {
    }

    /**
     * @return the highest number of live threads since the JVM started
     */
    public static int getMaxThread() {
        return ManagementFactory.getThreadMXBean().getPeakThreadCount();
    }

    /**
     * @return the number of live threads now
     */
    public static int getCurrentThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }
}
