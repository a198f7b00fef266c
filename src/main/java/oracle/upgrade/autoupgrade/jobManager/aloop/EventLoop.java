package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Runs each added TimerEvent every timer() seconds, the first time after initialDelay() seconds,
 * until stop().
 */
public final class EventLoop {

    private final UpgLogger logger;
    private final List<TimerEvent> events = new ArrayList<>();
    private ScheduledExecutorService pool = null;

    private EventLoop(UpgLogger logger) {
        this.logger = logger;
    }

    public static EventLoop newInstance(UpgLogger logger) {
        return new EventLoop(logger);
    }

    public EventLoop addLast(TimerEvent event) {
        events.add(event);
        return this;
    }

    /**
     * One thread per event, so a slow event does not hold back the others.
     */
    public void start() {
        pool = Executors.newScheduledThreadPool(events.size(), Utilities.threadPoolFactory("event_loop"));
        for (TimerEvent event : events) {
            // A run that throws would cancel the later runs, so the error is logged instead.
            pool.scheduleWithFixedDelay(() -> {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    logger.error(event.getClass().getName(), e);
                }
            }, event.initialDelay(), event.timer(), TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (pool != null) {
            pool.shutdownNow();
        }
    }
}
