/*
 * Counts ledger events with lock-free atomic counters, each kept twice: once in a global Counters
 * and once in a per-kind Counters created on first use. The ledger's package-private hooks
 * (offered, admitted, completed, refused, waited) bump both sets, while nested admissions and
 * double releases are counted only globally. build merges the global counters, every per-kind
 * snapshot and the level figures passed in by its caller. Counters are read one at a time, so a
 * snapshot taken under load is not a single consistent instant.
 */
package self.research.ontology.common.admission;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic counters of one {@link ReservationLedger}: offers, admissions,
 * refusals per reason, completions, double releases and wait times, tracked
 * in total and per operation kind.
 *
 * <p>Values are exported through {@link #snapshot()}.
 */
public final class LedgerStats {

    /** Counters of one kind. */
    public record KindSnapshot(
            long offered,
            long admitted,
            long completed,
            Map<RefusalReason, Long> refusedByReason,
            long refusedTotal,
            long waitCount,
            long waitSumNanos,
            long waitMaxNanos) {
    }

    /** Global view with per-kind breakdown and current levels. */
    public record Snapshot(
            long offered,
            long admitted,
            long nestedAdmitted,
            long completed,
            Map<RefusalReason, Long> refusedByReason,
            long refusedTotal,
            long activeCount,
            long reservedBytes,
            long peakReservedBytes,
            long waitCount,
            long waitSumNanos,
            long waitMaxNanos,
            long doubleReleaseAttempts,
            long waitingNow,
            Map<String, KindSnapshot> byKind) {
    }

    /**
     * One set of ever-increasing counters; refused has one slot per RefusalReason, indexed by
     * ordinal, so its size follows the enum.
     */
    private static final class Counters {
        final AtomicLong offered = new AtomicLong();
        final AtomicLong admitted = new AtomicLong();
        final AtomicLong completed = new AtomicLong();
        final AtomicLong waitCount = new AtomicLong();
        final AtomicLong waitSumNanos = new AtomicLong();
        final AtomicLong waitMaxNanos = new AtomicLong();
        final AtomicLong[] refused = new AtomicLong[RefusalReason.values().length];

        /**
         * Array elements start out null, so every slot must be filled here before any refused call
         * indexes it.
         */
        Counters() {
            for (int i = 0; i < refused.length; i++) {
                refused[i] = new AtomicLong();
            }
        }

        /**
         * Lists every reason, zero counts included, and sums them; for example, two OVER_CAPACITY
         * and one QUEUE_FULL refusals give refusedTotal 3.
         */
        KindSnapshot snapshot() {
            Map<RefusalReason, Long> byReason = new EnumMap<>(RefusalReason.class);
            long total = 0;
            for (RefusalReason reason : RefusalReason.values()) {
                long count = refused[reason.ordinal()].get();
                byReason.put(reason, count);
                total += count;
            }
            return new KindSnapshot(
                    offered.get(),
                    admitted.get(),
                    completed.get(),
                    Map.copyOf(byReason),
                    total,
                    waitCount.get(),
                    waitSumNanos.get(),
                    waitMaxNanos.get());
        }
    }

    private final Counters total = new Counters();
    private final Map<String, Counters> kinds = new ConcurrentHashMap<>();
    private final AtomicLong nestedAdmitted = new AtomicLong();
    private final AtomicLong doubleReleases = new AtomicLong();
    private final ReservationLedger ledger;

    LedgerStats(ReservationLedger ledger) {
        this.ledger = ledger;
    }

    /**
     * computeIfAbsent creates a kind's counters atomically, so concurrent first events for the
     * same kind share one entry.
     */
    private Counters of(String kind) {
        return kinds.computeIfAbsent(kind, k -> new Counters());
    }

    void offered(String kind) {
        total.offered.incrementAndGet();
        of(kind).offered.incrementAndGet();
    }

    void admitted(String kind, boolean nested) {
        total.admitted.incrementAndGet();
        of(kind).admitted.incrementAndGet();
        if (nested) {
            nestedAdmitted.incrementAndGet();
        }
    }

    void completed(String kind) {
        total.completed.incrementAndGet();
        of(kind).completed.incrementAndGet();
    }

    void refused(String kind, RefusalReason reason) {
        total.refused[reason.ordinal()].incrementAndGet();
        of(kind).refused[reason.ordinal()].incrementAndGet();
    }

    /**
     * Updates the global and the kind counters alike; accumulateAndGet with Math::max keeps the
     * largest wait whatever the order, so concurrent waits of 5 ms and 8 ms leave 8 ms, and
     * waitSumNanos / waitCount gives the average.
     */
    void waited(String kind, long nanos) {
        for (Counters c : new Counters[] {total, of(kind)}) {
            c.waitCount.incrementAndGet();
            c.waitSumNanos.addAndGet(nanos);
            c.waitMaxNanos.accumulateAndGet(nanos, Math::max);
        }
    }

    void doubleRelease() {
        doubleReleases.incrementAndGet();
    }

    /** Snapshot with current level figures. Reservation ids never appear. */
    public Snapshot snapshot() {
        return ledger.snapshotStats(this);
    }

    /**
     * Going through of means asking about an unseen kind registers it with zero counters, so it
     * shows up in later snapshots.
     */
    KindSnapshot kindSnapshot(String kind) {
        return of(kind).snapshot();
    }

    /**
     * The level figures are not tracked here; they are copied as given into the snapshot next to
     * the counters.
     */
    Snapshot build(long activeCount, long reservedBytes, long peakReservedBytes, long waitingNow) {
        KindSnapshot all = total.snapshot();
        Map<String, KindSnapshot> byKind = new TreeMap<>();
        for (Map.Entry<String, Counters> e : kinds.entrySet()) {
            byKind.put(e.getKey(), e.getValue().snapshot());
        }
        return new Snapshot(
                all.offered(),
                all.admitted(),
                nestedAdmitted.get(),
                all.completed(),
                all.refusedByReason(),
                all.refusedTotal(),
                activeCount,
                reservedBytes,
                peakReservedBytes,
                all.waitCount(),
                all.waitSumNanos(),
                all.waitMaxNanos(),
                doubleReleases.get(),
                waitingNow,
                Map.copyOf(byKind));
    }
}
