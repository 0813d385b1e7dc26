package self.research.ontology.common.admission;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Thread-bound access to the current request reservation.
 *
 * <p>The context is lexical: a scope is opened with {@link #enter(Reservation)} and closed by
 * try-with-resources, which restores the previous value.</p>
 *
 * <p>Tasks handed to other threads can use {@link #wrap(Runnable)} or
 * {@link #wrap(Callable)} to carry the current reservation along.</p>
 */
public final class BudgetContext {

    /**
     * The binding is per thread and lasts until the matching scope closes or another enter
     * replaces it.
     */
    private static final ThreadLocal<Reservation> CURRENT = new ThreadLocal<>();

    private BudgetContext() {
    }

    /**
     * @return reservation bound to the current thread, active or not
     */
    public static Optional<Reservation> current() {
        return Optional.ofNullable(CURRENT.get());
    }

    /**
     * @return active current-thread reservation, or {@code null}
     */
    static Reservation activeHolder() {
        Reservation held = CURRENT.get();
        // A bound but inactive reservation counts as none here, while current() still returns it.
        return held != null && held.isActive() ? held : null;
    }

    /**
     * @return whether this thread currently holds an active reservation
     */
    public static boolean holdsReservation() {
        return activeHolder() != null;
    }

    /**
     * @param reservation lease to expose through {@link #current()}, or {@code null} to clear it
     * @return scope that restores the previous thread-local value
     */
    public static Scope enter(Reservation reservation) {
        Reservation previous = CURRENT.get();
        // Passing null removes the entry rather than storing null, so the task runs with no
        // binding.
        if (reservation == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(reservation);
        }
        return new Scope(previous);
    }

    /**
     * Capture the current reservation and expose it on another thread for the duration of the task.
     *
     * @param task runnable to wrap
     * @return wrapped runnable
     */
    public static Runnable wrap(Runnable task) {
        // The reservation is captured when wrap is called on the submitting thread, not when the
        // task runs. A null capture clears the worker's binding for the task.
        Reservation captured = CURRENT.get();
        return () -> {
            // The scope restores the worker's previous value afterwards, so pooled threads do not
            // keep the reservation.
            try (Scope ignored = enter(captured)) {
                task.run();
            }
        };
    }

    /**
     * Capture the current reservation and expose it on another thread for the duration of the task.
     *
     * @param task callable to wrap
     * @param <T>  result type
     * @return wrapped callable
     */
    public static <T> Callable<T> wrap(Callable<T> task) {
        Reservation captured = CURRENT.get();
        return () -> {
            try (Scope ignored = enter(captured)) {
                return task.call();
            }
        };
    }

    /**
     * Restores the previous current-thread reservation when closed.
     */
    public static final class Scope implements AutoCloseable {

        private final Reservation previous;
        private boolean closed;

        private Scope(Reservation previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice is a no-op, so a repeated close cannot overwrite a binding set by a
            // later scope. Close acts on the calling thread's value, so it must run on the thread
            // that entered.
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
