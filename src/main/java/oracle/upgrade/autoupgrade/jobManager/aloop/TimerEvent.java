package oracle.upgrade.autoupgrade.jobManager.aloop;

/**
 * A task the EventLoop runs periodically. Both delays are in seconds.
 */
public abstract class TimerEvent implements Runnable {

    /**
     * Seconds between the end of one run and the start of the next.
     */
    abstract int timer();

    /**
     * Seconds before the first run.
     */
    public int initialDelay() {
        return 0;
    }
}
