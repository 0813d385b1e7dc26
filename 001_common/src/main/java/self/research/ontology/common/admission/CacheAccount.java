package self.research.ontology.common.admission;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cooperative byte ledger for one cache class, charged and credited explicitly by callers.
 */
public final class CacheAccount {

    private final String name;
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong underflows = new AtomicLong();

    CacheAccount(String name) {
        this.name = name;
    }

    /**
     * @return cache-class name
     */
    public String name() {
        return name;
    }

    /**
     * Charge bytes admitted into the cache.
     *
     * @param delta byte increase; non-positive values are ignored
     */
    public void add(long delta) {
        // Ignoring non-positive deltas keeps add from being used to credit the ledger.
        if (delta > 0) {
            bytes.addAndGet(delta);
        }
    }

    /**
     * Credit bytes removed from the cache. Negative debt is clamped at zero and counted so caller
     * accounting defects are visible without corrupting the gauge.
     *
     * @param delta byte decrease; non-positive values are ignored
     */
    public void remove(long delta) {
        if (delta <= 0) {
            return;
        }
        long current;
        long next;
        // The compare-and-set loop makes the clamp and the subtraction one atomic step, so
        // concurrent adds are not lost.
        do {
            current = bytes.get();
            next = Math.max(0L, current - delta);
        } while (!bytes.compareAndSet(current, next));
        // Current is the value the successful swap replaced. Example: 100 bytes less 150 clamps to
        // 0 and counts one underflow.
        if (current < delta) {
            underflows.incrementAndGet();
        }
    }

    /**
     * @return current charged bytes
     */
    public long bytes() {
        return bytes.get();
    }

    /**
     * @return number of over-credit repairs performed by the ledger
     */
    public long underflowCount() {
        return underflows.get();
    }
}
