/*
 * Checks WLatch as a reusable countdown: reset sets the count, countDown lowers it, and await
 * blocks until the count reaches zero. A helper thread calls await and then counts down a plain
 * CountDownLatch, so the main thread can see whether the wait has ended.
 */
package oracle.upgrade.commons.pojos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WLatchTest {

    /**
     * The thread counts released down only after await returns; an interrupt ends the thread
     * without doing so.
     */
    private static Thread awaiting(WLatch latch, CountDownLatch released) {
        Thread t = new Thread(() -> {
            try {
                latch.await();
                released.countDown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        t.start();
        return t;
    }

    /**
     * The same latch serves one batch after another (checks, then parallel fixups...): await
     * blocks until every task of the current batch counted down.
     */
    @Test
    void awaitReleasesWhenTheCountReachesZeroAndTheLatchCanBeReset() throws Exception {
        WLatch latch = WLatch.newInstance();
        for (int batch = 0; batch < 2; batch++) {
            latch.reset(3);
            assertEquals(3, latch.getCount());
            CountDownLatch released = new CountDownLatch(1);
            Thread waiter = awaiting(latch, released);

            latch.countDown();
            latch.countDown();
            // With one count left the waiter must still be blocked after 200 ms.
            assertFalse(released.await(200, TimeUnit.MILLISECONDS));
            latch.countDown();
            assertTrue(released.await(5, TimeUnit.SECONDS));
            assertEquals(0, latch.getCount());
            // join makes the waiter finish before the next batch resets the same latch.
            waiter.join();
        }
    }

    @Test
    void emptyBatchDoesNotBlockAndExtraCountDownsStayAtZero() throws Exception {
        WLatch latch = WLatch.newInstance();
        latch.reset(0);
        CountDownLatch released = new CountDownLatch(1);
        // join(5000) returns after at most five seconds; released at zero then shows that await
        // returned on a count of zero.
        awaiting(latch, released).join(5000);
        assertEquals(0, released.getCount());

        latch.reset(1);
        latch.countDown();
        // A countDown at zero leaves the count at zero rather than going negative.
        latch.countDown();
        assertEquals(0, latch.getCount());
    }
}
