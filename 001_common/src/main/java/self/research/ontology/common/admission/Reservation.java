package self.research.ontology.common.admission;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handle of an admitted operation in a {@link ReservationLedger}. Close (or
 * {@link #release()}) this handle exactly once when the work is done; a
 * further release is counted as a double release.
 */
public final class Reservation implements AutoCloseable {

    /** Lifecycle state. Transitions only ACTIVE to RELEASED. */
    public enum State {
        ACTIVE,
        RELEASED
    }

    private final long id;
    private final String owner;
    private final String kind;
    private final long bytes;
    private final Instant createdAt;
    private final long parentId;
    private final ReservationLedger ledger;
    /**
     * An atomic state lets exactly one of several concurrent release calls win.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.ACTIVE);

    Reservation(
            long id,
            String owner,
            String kind,
            long bytes,
            Instant createdAt,
            long parentId,
            ReservationLedger ledger) {
        this.id = id;
        this.owner = owner;
        this.kind = kind;
        this.bytes = bytes;
        this.createdAt = createdAt;
        this.parentId = parentId;
        this.ledger = ledger;
    }

    public long id() {
        return id;
    }

    public String owner() {
        return owner;
    }

    public String kind() {
        return kind;
    }

    public long bytes() {
        return bytes;
    }

    public Instant createdAt() {
        return createdAt;
    }

    /** Id of the parent reservation. */
    public long parentId() {
        return parentId;
    }

    public State state() {
        return state.get();
    }

    public boolean isActive() {
        return state.get() == State.ACTIVE;
    }

    /** Releases the reservation. Returns false (and reports a double release) if already released. */
    public boolean release() {
        // Only the caller that wins the ACTIVE to RELEASED switch notifies the ledger, so its
        // bookkeeping for this reservation runs once.
        if (state.compareAndSet(State.ACTIVE, State.RELEASED)) {
            ledger.onRelease(this);
            return true;
        }
        // Later calls never throw. They only report the double release to the ledger.
        ledger.onDoubleRelease(this);
        return false;
    }

    @Override
    public void close() {
        // Closing after an explicit release, for example in try-with-resources, counts as a double
        // release.
        release();
    }

    @Override
    public String toString() {
        return "Reservation[id=" + id + " owner=" + owner + " kind=" + kind + " bytes=" + bytes
                + " state=" + state.get() + "]";
    }
}
