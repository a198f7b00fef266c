package oracle.upgrade.autoupgrade.utils.profiler;

/**
 * Memory use of this JVM.
 */
public final class JvmMemoryProfiler {

    private JvmMemoryProfiler() {
    }

    /**
     * @return the heap in use as a percentage of the maximum heap, e.g. "12%"
     */
    public static String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return (used * 100 / runtime.maxMemory()) + "%";
    }
}
