/*
 * Runs 8 × 500 = 4000 tasks on 16 pool threads against one SyncMultimapLinkedList while a separate
 * reader thread loops over keySet(), values(key) and entries() until the writers finish. Each task
 * puts "checkN:STARTED" under its PDB key, removes that value, then puts "checkN:DONE". The
 * reader's first Throwable is kept and must be null, and afterwards every key must hold exactly
 * 500 values, all ending in :DONE.
 */
package oracle.upgrade.commons.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SyncMultimapLinkedListTest {

    /**
     * Like the check triggers: each task puts a STARTED entry, then replaces it with its result,
     * while another thread keeps reading the queue as the progress reporter does.
     */
    @Test
    void concurrentPutRemoveWhileReading() throws Exception {
        final Multimap<String, String> queue = SyncMultimapLinkedList.create();
        final int containers = 8;
        final int checksPerContainer = 500;
        final AtomicBoolean running = new AtomicBoolean(true);
        // A Throwable in the reader would end only that thread and never fail the test, so it is
        // carried back here.
        final AtomicReference<Throwable> readerFailure = new AtomicReference<>();

        Thread reader = new Thread(() -> {
            try {
                while (running.get()) {
                    for (String key : queue.keySet()) {
                        for (String v : queue.values(key)) {
                            // Dereferences each value, so a null seen mid-update would throw
                            // inside the try and be recorded.
                            v.length();
                        }
                    }
                    // The result is discarded; the call builds the entries view while writers are
                    // active.
                    queue.entries();
                }
            } catch (Throwable t) {
                readerFailure.set(t);
            }
        });
        reader.start();

        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Runnable> tasks = new ArrayList<>();
        for (int c = 0; c < containers; c++) {
            for (int i = 0; i < checksPerContainer; i++) {
                // Effectively final copies for the lambda, since c and i change in the loops.
                final String con = "PDB" + c;
                final String check = "check" + i;
                tasks.add(() -> {
                    String started = check + ":STARTED";
                    queue.put(con, started);
                    // The remove names the exact value just put, so each task nets one DONE entry.
                    queue.remove(con, started);
                    queue.put(con, check + ":DONE");
                });
            }
        }
        tasks.forEach(pool::execute);
        pool.shutdown();
        pool.awaitTermination(60, TimeUnit.SECONDS);
        // Cleared only after the pool has been awaited; join() makes the reader's recorded failure
        // visible before it is checked.
        running.set(false);
        reader.join();

        assertNull(readerFailure.get());
        // One entry per task, 4000 in all, so a lost put or a missed remove changes the count.
        assertEquals(containers * checksPerContainer, queue.size());
        assertEquals(containers, queue.keySet().size());
        for (String key : queue.keySet()) {
            assertEquals(checksPerContainer, queue.values(key).size());
            queue.values(key).forEach(v -> assertEquals(true, v.endsWith(":DONE")));
        }
    }
}
