package self.research.ontology.common.admission;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Leak check: reservations that stay active longer than the allowed
 * duration point at missed releases. The watchdog only <em>reports</em>
 * leaks and never releases them itself.
 */
public final class LedgerWatchdog {

    private final ReservationLedger ledger;
    private final Duration maxAge;
    private final Consumer<List<ReservationLedger.Leak>> onLeaks;

    /**
     * @param onLeaks receives the list of leaks; may log and record metrics
     *                but must not release reservations (observe only)
     */
    public LedgerWatchdog(
            ReservationLedger ledger,
            Duration maxAge,
            Consumer<List<ReservationLedger.Leak>> onLeaks) {
        this.ledger = ledger;
        this.maxAge = maxAge;
        this.onLeaks = onLeaks;
    }

    /**
     * One inspection run at the current time.
     *
     * @return the leaks that were found; handed to {@code onLeaks} when not empty
     */
    public List<ReservationLedger.Leak> checkOnce() {
        // The ledger decides which reservations are older than maxAge.
        List<ReservationLedger.Leak> leaks = ledger.leaks(maxAge);
        if (!leaks.isEmpty()) {
            // The callback is skipped when nothing was found.
            onLeaks.accept(leaks);
        }
        return leaks;
    }

    /**
     * Starts periodic inspection with the caller's executor; cancelling the
     * returned handle stops the schedule.
     */
    public ScheduledFuture<?> start(ScheduledExecutorService scheduler, Duration interval) {
        // With a fixed delay, runs never overlap, and the first run comes one interval after
        // start. Intervals are truncated to milliseconds, so one below 1 ms becomes a rejected
        // delay of 0.
        return scheduler.scheduleWithFixedDelay(() -> {
            try {
                // Without this catch, one thrown exception, including one from onLeaks, would
                // cancel all future runs.
                checkOnce();
            } catch (RuntimeException ignored) {
                // watchdog errors must not stop the periodic schedule
            }
        }, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    }
}
