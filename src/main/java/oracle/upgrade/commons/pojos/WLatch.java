package oracle.upgrade.commons.pojos;

/**
 * Count-down latch that can be reset to a new count and used again.
 */
public final class WLatch {

    private long count = 0;

    private WLatch() {
    }

    public static WLatch newInstance() {
        return new WLatch();
    }

    /**
     * Sets the count; a count of 0 or less releases the waiting threads.
     */
    public synchronized void reset(int count) {
        this.count = Math.max(count, 0);
        if (this.count == 0) {
            notifyAll();
        }
    }

    /**
     * Decrements the count, releasing the waiting threads when it reaches 0. Does nothing when the
     * count is already 0.
     */
    public synchronized void countDown() {
        if (count == 0) {
            return;
        }
        count--;
        if (count == 0) {
            notifyAll();
        }
    }

    /**
     * Waits until the count is 0.
     */
    public synchronized void await() throws InterruptedException {
        while (count > 0) {
            wait();
        }
    }

    public synchronized long getCount() {
        return count;
    }
}
