package self.research.ontology.common.admission;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * The shared memory admission ledger of one service instance.
 *
 * <p>The ledger tracks reserved bytes per kind and owner against a capacity derived from the
 * heap maximum, the container limit, the retained baseline and the configured headroom. It
 * refuses work under heap or container pressure and keeps a FIFO wait queue for blocking
 * admissions that are only held back by capacity or by their kind's share.</p>
 *
 * <p>A blocking {@link #acquire} fails fast when the current thread already holds a
 * reservation.</p>
 */
public final class ReservationLedger {

    /**
     * One outstanding reservation held at least as long as the requested age.
     *
     * @param id reservation identity
     * @param owner attributed owner
     * @param kind work kind
     * @param bytes reserved amount
     * @param age how long the reservation has been held
     */
    public record Leak(long id, String owner, String kind, long bytes, Duration age) {}

    /**
     * One blocked acquire parked in the FIFO queue. All fields are read and written only under the
     * ledger lock. The waiter's thread or processQueue sets outcome, and whichever comes first
     * decides.
     */
    private static final class Waiter {

        final String owner;

        final String kind;

        final long bytes;

        final Condition condition;

        /**
         * Taken at construction with the monotonic clock, so the recorded wait time includes
         * queueing and is not affected by wall-clock changes.
         */
        final long startNanos = System.nanoTime();

        /**
         * True while the waiter is held back only by its kind's share. Such a waiter may be
         * overtaken by other kinds, both in processQueue and in hasWaitersAheadOf.
         */
        boolean shareBlocked;

        /**
         * Null means still waiting. A non-null value ends the wait loop and is returned as is.
         */
        AdmissionResult outcome;

        Waiter(String owner, String kind, long bytes, Condition condition) {
            this.owner = owner;
            this.kind = kind;
            this.bytes = bytes;
            this.condition = condition;
        }
    }

    /** Retry-after for owner, share, capacity, queue and timeout refusals. */
    public static final long RETRY_AFTER_BUSY_MILLIS = 1_000L;

    /** Retry-after for pressure refusals. */
    public static final long RETRY_AFTER_PRESSURE_MILLIS = 5_000L;

    private final MemorySignals signals;
    private final CapacityConfig config;
    private final AdmissionProperties props;
    private final LongSupplier baseline;
    private final Clock clock;

    private final ReentrantLock lock = new ReentrantLock();

    /** Active reservations in issue order — the leak scan walks these. */
    private final Map<Long, Reservation> active = new LinkedHashMap<>();
    private final Map<String, Long> reservedByKind = new HashMap<>();
    private final Map<String, Integer> activeByKind = new HashMap<>();
    private final Map<String, Integer> activeByOwnerKind = new HashMap<>();
    private final Map<String, Integer> waitingByOwnerKind = new HashMap<>();
    private final Map<String, Integer> waitingByKind = new HashMap<>();
    private final ArrayDeque<Waiter> queue = new ArrayDeque<>();
    private final List<CacheAccount> caches = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private final LedgerStats stats = new LedgerStats(this);
    /**
     * Guarded by the lock. peakReserved is a high-water mark that only rises.
     */
    private long reserved;
    private long peakReserved;

    /** Builds the configuration from {@code props}. */
    public ReservationLedger(
            MemorySignals signals, AdmissionProperties props, LongSupplier baseline, Clock clock) {
        this(signals, CapacityConfig.of(props), baseline, clock);
    }

    /** Everything taken from the resolved {@link CapacityConfig}. */
    public ReservationLedger(
            MemorySignals signals, CapacityConfig config, LongSupplier baseline, Clock clock) {
        this.signals = signals;
        this.config = config;
        this.props = config.admission();
        // A missing baseline counts as zero retained bytes, and a missing clock falls back to UTC
        // system time.
        this.baseline = baseline == null ? () -> 0L : baseline;
        this.clock = clock == null ? Clock.systemUTC() : clock;
    }

    /** Opens an externally managed retained-memory account. */
    public CacheAccount cacheAccount(String name) {
        CacheAccount account = new CacheAccount(name);
        caches.add(account);
        return account;
    }

    /** The resolved configuration snapshot. */
    public CapacityConfig config() {
        return config;
    }

    /** The live signal sampler. */
    public MemorySignals signals() {
        return signals;
    }

    /** The observable counters. */
    public LedgerStats stats() {
        return stats;
    }

    /** The supplied retained baseline plus every {@link CacheAccount}. */
    public long baselineBytes() {
        // A negative supplier value is treated as zero. The running total is clamped to
        // Long.MAX_VALUE once the sum wraps.
        long total = Math.max(0L, baseline.getAsLong());
        for (CacheAccount account : caches) {
            total += account.bytes();
            if (total < 0L) {
                return Long.MAX_VALUE; // overflow clamp
            }
        }
        return total;
    }

    /**
     * The admissible capacity: {@code min(heap max, container limit)} minus the baseline, with
     * the configured headroom fraction deducted.
     */
    public long capacityBytes() {
        // A non-positive heap maximum counts as unknown rather than zero, so it never forces
        // capacity to zero.
        long ceiling = signals.heapMaxBytes() > 0L ? signals.heapMaxBytes() : Long.MAX_VALUE;
        MemorySignals.Metric limit = signals.containerLimit();
        if (limit.isAvailable() && limit.bytes() > 0L) {
            ceiling = Math.min(ceiling, limit.bytes());
        }
        // With no positive heap maximum and no positive container limit, neither the baseline nor
        // the headroom is deducted. Every request then passes the size checks.
        if (ceiling == Long.MAX_VALUE) {
            return Long.MAX_VALUE; // sentinel: no finite budget known
        }
        long usable = ceiling - baselineBytes();
        if (usable <= 0L) {
            return 0L;
        }
        // For example, a ceiling of 1000 MiB, a baseline of 200 MiB and a headroom of 0.2 give
        // (1000 - 200) * 0.8 = 640 MiB.
        return (long) (usable * (1.0 - props.headroomFraction()));
    }

    /** Currently reserved bytes. */
    public long reservedBytes() {
        lock.lock();
        try {
            return reserved;
        } finally {
            lock.unlock();
        }
    }

    /** The admissible remainder (never negative). */
    public long availableBytes() {
        lock.lock();
        try {
            // Capacity is re-derived on every call and can drop below what is already reserved
            // when the baseline grows, hence the clamp.
            return Math.max(0L, capacityBytes() - reserved);
        } finally {
            lock.unlock();
        }
    }

    /** Non-blocking admission through the typed kind. {@code estimateBytes} must be positive. */
    public AdmissionResult tryReserve(String owner, WorkKind kind, long estimateBytes) {
        return tryReserve(owner, kind.name(), estimateBytes);
    }

    /** Blocking admission with the kind's configured maximum wait. */
    public AdmissionResult acquire(String owner, WorkKind kind, long estimateBytes) {
        return acquire(owner, kind.name(), estimateBytes, config.kind(kind).maxWait());
    }

    /** Blocking admission bounded to {@code maxWait}. Must not be called while holding a reservation. */
    public AdmissionResult acquire(String owner, WorkKind kind, long estimateBytes, Duration maxWait) {
        return acquire(owner, kind.name(), estimateBytes, maxWait);
    }

    /** Non-blocking admission through a kind name. */
    public AdmissionResult tryReserve(String owner, String kind, long estimateBytes) {
        return admit(owner, kind, estimateBytes, Duration.ZERO);
    }

    /**
     * Blocking admission bounded to {@code maxWait}; a {@code null}, zero or negative wait does
     * not block. A positive wait must not be requested while holding a reservation.
     */
    public AdmissionResult acquire(String owner, String kind, long estimateBytes, Duration maxWait) {
        // A null wait is treated like zero, which makes the call a non-blocking attempt.
        Duration wait = maxWait == null ? Duration.ZERO : maxWait;
        // A thread that blocks while holding bytes could wait for capacity that only its own
        // release would free.
        if (!wait.isZero() && !wait.isNegative() && BudgetContext.holdsReservation()) {
            throw new IllegalStateException("nested blocking acquire");
        }
        return admit(owner, kind, estimateBytes, wait);
    }

    private AdmissionResult admit(String owner, String kind, long bytes, Duration maxWait) {
        // Invalid requests are still counted in the stats, under "unknown" when the kind is
        // missing.
        String safeKind = kind == null || kind.isBlank() ? "unknown" : kind;
        stats.offered(safeKind);
        if (owner == null || owner.isBlank() || kind == null || kind.isBlank() || bytes <= 0L) {
            return refuse(safeKind, RefusalReason.INVALID,
                    "The request is missing an owner, a kind or a positive memory estimate.", 0L);
        }
        // A nested request is attributed to the owner of the reservation already held.
        Reservation parent = BudgetContext.activeHolder();
        // Nested reservations skip the per-owner active limit and are not counted in
        // activeByOwnerKind. onRelease keys on parentId to undo this.
        String effectiveOwner = parent != null ? parent.owner() : owner;
        KindSettings settings = config.settingsFor(kind);
        boolean willWait = !maxWait.isZero() && !maxWait.isNegative();

        lock.lock();
        boolean interrupted = false;
        try {
            AdmissionResult blocked = evaluate(effectiveOwner, kind, bytes, parent != null, settings);
            // A request that fits still yields to queued waiters to keep FIFO order. It only skips
            // share-blocked waiters of other kinds.
            boolean waitersAhead = blocked == null && hasWaitersAheadOf(kind);
            if (blocked == null && !waitersAhead) {
                return AdmissionResult.admitted(register(effectiveOwner, kind, bytes, parent));
            }
            // Only capacity and share blockers (or fairness towards queued waiters) can be waited out.
            boolean waitable = waitersAhead || blocked.reason() == RefusalReason.OVER_CAPACITY
                    || blocked.reason() == RefusalReason.KIND_SHARE_EXCEEDED;
            if (!waitable) {
                return refuse(kind, blocked.reason(), blocked.message(), blocked.retryAfterMillis());
            }
            // A zero-wait call that fits but is held back only by queued waiters is reported as
            // OVER_CAPACITY.
            if (!willWait) {
                if (blocked != null) {
                    return refuse(kind, blocked.reason(), blocked.message(), blocked.retryAfterMillis());
                }
                return refuse(kind, RefusalReason.OVER_CAPACITY,
                        "Other requests are already waiting for memory; try again shortly.", RETRY_AFTER_BUSY_MILLIS);
            }
            String ownerKey = key(effectiveOwner, kind);
            // Waiting limits count the effective owner, so nested work is charged to its parent's
            // owner.
            if (waitingByOwnerKind.getOrDefault(ownerKey, 0) >= settings.maxWaitingPerOwner()) {
                return refuse(kind, RefusalReason.OWNER_LIMIT,
                        "You already have a request of this kind waiting for memory.", RETRY_AFTER_BUSY_MILLIS);
            }
            // Both the global queue cap and the per-kind cap must have room. The first full one
            // refuses.
            if (queue.size() >= props.maxWaiters()
                    || waitingByKind.getOrDefault(kind, 0) >= settings.maxWaiters()) {
                return refuse(kind, RefusalReason.QUEUE_FULL,
                        "Too many requests are waiting for memory right now.", RETRY_AFTER_BUSY_MILLIS);
            }
            Waiter waiter = new Waiter(effectiveOwner, kind, bytes, lock.newCondition());
            waiter.shareBlocked =
                    blocked != null && blocked.reason() == RefusalReason.KIND_SHARE_EXCEEDED;
            queue.addLast(waiter);
            waitingByOwnerKind.merge(ownerKey, 1, Integer::sum);
            waitingByKind.merge(kind, 1, Integer::sum);
            // awaitNanos returns the time left, so spurious wakeups shorten the wait rather than
            // restarting it.
            long remaining = maxWait.toNanos();
            while (waiter.outcome == null) {
                if (remaining <= 0L) {
                    dequeue(waiter);
                    waiter.outcome = refuse(kind, RefusalReason.WAIT_TIMEOUT,
                            "Not enough memory became free within the waiting time.", RETRY_AFTER_BUSY_MILLIS);
                    stats.waited(kind, System.nanoTime() - waiter.startNanos);
                    // Removing this waiter can clear the FIFO head for fittable work behind it.
                    processQueue();
                    break;
                }
                try {
                    remaining = waiter.condition.awaitNanos(remaining); // remaining wait
                } catch (InterruptedException e) {
                    interrupted = true;
                    // If processQueue granted the request before the interrupt was seen, the
                    // admitted outcome is kept and returned. The caller then owns that
                    // reservation.
                    if (waiter.outcome == null) {
                        dequeue(waiter);
                        waiter.outcome = refuse(kind, RefusalReason.INTERRUPTED,
                                "The wait for memory was interrupted.", 0L);
                        stats.waited(kind, System.nanoTime() - waiter.startNanos);
                        // The dequeued waiter may have blocked the head of the queue.
                        processQueue();
                    }
                }
            }
            return waiter.outcome;
        } finally {
            lock.unlock();
            // The interrupt status is restored only after unlocking, so the caller still sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** True unless every queued waiter is a share-blocked waiter of another kind, which may be bypassed. */
    private boolean hasWaitersAheadOf(String kind) {
        // Returns on the first waiter that is not a share-blocked waiter of another kind. An empty
        // queue means nothing is ahead.
        for (Waiter w : queue) {
            if (w.shareBlocked && !w.kind.equals(kind)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** The blocking refusal for a request, or {@code null} if it fits now. Call under the lock. */
    private AdmissionResult evaluate(String owner, String kind, long bytes, boolean nested, KindSettings settings) {
        long capacity = capacityBytes();
        // A share of 1.0 or more uses the capacity itself. For example, 640 MiB at a share of 0.4
        // gives a 256 MiB cap.
        long shareCap = settings.maxShare() >= 1.0 ? capacity : (long) (capacity * settings.maxShare());
        // The order matters. The final refusals come first, then pressure and the owner limit, and
        // only then the waitable share and capacity checks. processQueue ends any queued waiter
        // that hits an earlier check.
        if (bytes > capacity) {
            return AdmissionResult.refused(RefusalReason.TOO_LARGE,
                    "This request is estimated to need more memory than the server can ever give one request.", 0L);
        }
        if (bytes > shareCap) {
            return AdmissionResult.refused(RefusalReason.TOO_LARGE,
                    "This request is estimated to need more memory than this kind of work is allowed to use.", 0L);
        }
        OptionalPressure pressure = pressure();
        if (pressure.reason != null) {
            return AdmissionResult.refused(pressure.reason, pressure.message, RETRY_AFTER_PRESSURE_MILLIS);
        }
        if (!nested && activeByOwnerKind.getOrDefault(key(owner, kind), 0) >= settings.maxActivePerOwner()) {
            return AdmissionResult.refused(RefusalReason.OWNER_LIMIT,
                    "You already have the maximum number of requests of this kind running.", RETRY_AFTER_BUSY_MILLIS);
        }
        // The kind's remaining share. This is checked before global capacity, so a request blocked
        // by both is classified as share-blocked.
        if (bytes > shareCap - reservedByKind.getOrDefault(kind, 0L)) {
            return AdmissionResult.refused(RefusalReason.KIND_SHARE_EXCEEDED,
                    "This kind of work has used its share of server memory; try again when one finishes.",
                    RETRY_AFTER_BUSY_MILLIS);
        }
        // This goes negative when capacity has shrunk below what is reserved. Any positive request
        // is then OVER_CAPACITY.
        if (bytes > capacity - reserved) {
            return AdmissionResult.refused(RefusalReason.OVER_CAPACITY,
                    "The server does not have enough free memory for this request right now.",
                    RETRY_AFTER_BUSY_MILLIS);
        }
        return null;
    }

    /**
     * A null reason means no pressure.
     */
    private record OptionalPressure(RefusalReason reason, String message) {}

    /** The current pressure refusal, or an empty one when neither heap nor container is over its ratio. */
    private OptionalPressure pressure() {
        // Heap pressure is checked first. A missing reading counts as no pressure.
        OptionalDouble heap = signals.heapAfterGcRatio();
        if (heap.isPresent() && heap.getAsDouble() > props.heapAfterGcRefuseRatio()) {
            return new OptionalPressure(RefusalReason.HEAP_PRESSURE,
                    "The server's memory is under pressure after its last cleanup; try again in a few seconds.");
        }
        OptionalDouble container = signals.containerUsageRatio();
        if (container.isPresent() && container.getAsDouble() > props.containerRefuseRatio()) {
            return new OptionalPressure(RefusalReason.CONTAINER_PRESSURE,
                    "The server's container is close to its memory limit; try again in a few seconds.");
        }
        return new OptionalPressure(null, null);
    }

    private Reservation register(String owner, String kind, long bytes, Reservation parent) {
        // Ids start at 1, so a parentId of 0 can mark a top-level reservation.
        Reservation reservation = new Reservation(
                ids.incrementAndGet(), owner, kind, bytes, clock.instant(),
                parent == null ? 0L : parent.id(), this);
        active.put(reservation.id(), reservation);
        reserved += bytes;
        peakReserved = Math.max(peakReserved, reserved);
        reservedByKind.merge(kind, bytes, Long::sum);
        activeByKind.merge(kind, 1, Integer::sum);
        if (parent == null) {
            activeByOwnerKind.merge(key(owner, kind), 1, Integer::sum);
        }
        stats.admitted(kind, parent != null);
        return reservation;
    }

    /**
     * Only results passed through here are counted as refusals. The raw refusals from evaluate are
     * not.
     */
    private AdmissionResult refuse(String kind, RefusalReason reason, String message, long retryAfterMillis) {
        stats.refused(kind, reason);
        return AdmissionResult.refused(reason, message, retryAfterMillis);
    }

    private void dequeue(Waiter waiter) {
        // remove is false when processQueue already took the waiter out, so the counters are
        // decremented once.
        if (queue.remove(waiter)) {
            decrement(waitingByOwnerKind, key(waiter.owner, waiter.kind));
            decrement(waitingByKind, waiter.kind);
        }
    }

    private static void decrement(Map<String, Integer> map, String key) {
        // Entries are removed at zero, so the count maps hold only live keys.
        map.computeIfPresent(key, (k, v) -> v <= 1 ? null : v - 1);
    }

    /** Grants queued waiters in FIFO order: a share-blocked waiter never blocks other kinds. */
    private void processQueue() {
        // Call this under the lock. A share-blocked waiter stops later waiters of its kind in this
        // pass, so they do not overtake it. A capacity-blocked waiter ends the pass.
        Set<String> shareBlockedKinds = new HashSet<>();
        Iterator<Waiter> it = queue.iterator();
        while (it.hasNext()) {
            Waiter w = it.next();
            if (shareBlockedKinds.contains(w.kind)) {
                continue;
            }
            // Queued waiters are evaluated, and registered, as top-level reservations.
            AdmissionResult result = evaluate(w.owner, w.kind, w.bytes, false, config.settingsFor(w.kind));
            if (result == null) {
                it.remove();
                decrement(waitingByOwnerKind, key(w.owner, w.kind));
                decrement(waitingByKind, w.kind);
                w.outcome = AdmissionResult.admitted(register(w.owner, w.kind, w.bytes, null));
                stats.waited(w.kind, System.nanoTime() - w.startNanos);
                // Each waiter has its own condition, so only the granted thread wakes.
                w.condition.signal();
            } else if (result.reason() == RefusalReason.KIND_SHARE_EXCEEDED) {
                w.shareBlocked = true;
                shareBlockedKinds.add(w.kind);
            } else if (result.reason() == RefusalReason.OVER_CAPACITY) {
                // Clearing the flag stops newcomers of other kinds from bypassing this head.
                w.shareBlocked = false;
                return; // a capacity-blocked head blocks all later waiters (FIFO fairness)
            } else {
                it.remove();
                decrement(waitingByOwnerKind, key(w.owner, w.kind));
                decrement(waitingByKind, w.kind);
                w.outcome = refuse(w.kind, result.reason(), result.message(), result.retryAfterMillis());
                stats.waited(w.kind, System.nanoTime() - w.startNanos);
                w.condition.signal();
            }
        }
    }

    /** Called by {@link Reservation} on release: frees the bytes and grants waiters. */
    void onRelease(Reservation reservation) {
        lock.lock();
        try {
            // Membership in active is the release guard, which makes a repeated release a no-op
            // here.
            if (active.remove(reservation.id()) == null) {
                return; // already released
            }
            reserved -= reservation.bytes();
            reservedByKind.computeIfPresent(reservation.kind(),
                    (k, v) -> v - reservation.bytes() <= 0L ? null : v - reservation.bytes());
            decrement(activeByKind, reservation.kind());
            if (reservation.parentId() == 0L) {
                decrement(activeByOwnerKind, key(reservation.owner(), reservation.kind()));
            }
            stats.completed(reservation.kind());
            // The freed bytes may let queued waiters in.
            processQueue();
        } finally {
            lock.unlock();
        }
    }

    /** Called by {@link Reservation} when a reservation was released twice. */
    void onDoubleRelease(Reservation reservation) {
        stats.doubleRelease();
    }

    /** Builds a stats snapshot under the ledger lock (consistent counters). */
    LedgerStats.Snapshot snapshotStats(LedgerStats source) {
        lock.lock();
        try {
            return source.build(active.size(), reserved, peakReserved, queue.size());
        } finally {
            lock.unlock();
        }
    }

    /** Active reservations held for at least {@code olderThan}. */
    public List<Leak> leaks(Duration olderThan) {
        // Ages are measured against one instant taken before locking.
        Instant now = clock.instant();
        List<Leak> result = new ArrayList<>();
        lock.lock();
        try {
            for (Reservation r : active.values()) {
                Duration age = Duration.between(r.createdAt(), now);
                if (age.compareTo(olderThan) >= 0) {
                    result.add(new Leak(r.id(), r.owner(), r.kind(), r.bytes(), age));
                }
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    /** The operational capacity report with the watchdog age as the leak threshold. */
    public CapacityReport capacityReport() {
        return capacityReport(props.watchdogMaxAge());
    }

    /**
     * The full operational report: global capacity/baseline/reservation/headroom, every kind
     * with its service mapping and counters, the retained-memory breakdown, signal readings,
     * the effective configuration with sources, and the active reservations at least
     * {@code leakAge} old.
     */
    public CapacityReport capacityReport(Duration leakAge) {
        lock.lock();
        try {
            long capacity = capacityBytes();
            List<CapacityReport.KindReport> kinds = new ArrayList<>();
            // Every typed kind always appears …
            Set<String> names = new TreeSet<>();
            for (WorkKind k : WorkKind.values()) {
                names.add(k.name());
            }
            // … plus any other kind that currently holds reservations.
            names.addAll(activeByKind.keySet());
            for (String name : names) {
                KindSettings s = config.settingsFor(name);
                long maxShareBytes = s.maxShare() >= 1.0 ? capacity : (long) (capacity * s.maxShare());
                long reservedKind = reservedByKind.getOrDefault(name, 0L);
                WorkKind wk = WorkKind.find(name);
                kinds.add(new CapacityReport.KindReport(
                        name,
                        wk == null ? List.of() : wk.services(),
                        activeByKind.getOrDefault(name, 0),
                        waitingByKind.getOrDefault(name, 0),
                        reservedKind,
                        maxShareBytes,
                        s.maxShare(),
                        capacity == Long.MAX_VALUE || capacity == 0L ? 0.0 : (double) reservedKind / capacity,
                        stats.kindSnapshot(name)));
            }
            Map<String, Long> cacheBytes = new TreeMap<>();
            for (CacheAccount account : caches) {
                cacheBytes.merge(account.name(), account.bytes(), Long::sum);
            }
            return new CapacityReport(
                    clock.instant(),
                    capacity,
                    baselineBytes(),
                    reserved,
                    peakReserved,
                    props.headroomFraction(),
                    kinds,
                    cacheBytes,
                    signals.report(),
                    stats.build(active.size(), reserved, peakReserved, queue.size()),
                    config.effectiveValues(),
                    sourceText(),
                    leaks(leakAge),
                    leakAge);
        } finally {
            lock.unlock();
        }
    }

    private Map<String, String> sourceText() {
        Map<String, String> out = new TreeMap<>();
        config.sources().forEach((k, v) -> out.put(k, v.toString()));
        return out;
    }

    /** Owner-scoped key: contention domains are owner+kind. */
    private static String key(String owner, String kind) {
        // The NUL separator keeps owner "a" with kind "bc" apart from owner "ab" with kind "c".
        return owner + "\0" + kind;
    }
}
