/*
 * Serializes writes per project by keeping one ReentrantLock for each project id, made on first
 * use. Both runExclusive and exclusive fetch that lock, hold it while the caller's work runs, and
 * release it in a finally block. The lock is therefore freed even when the work throws.
 */
package self.research.ontology.owlEditor.service;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * One write lock per project. Writes to a project's graphs that must not interleave run inside
 * it; the lock is reentrant, so a locked write may call another.
 */
@Component
public class ProjectWriteLockRegistry {

    /**
     * Entries are added here and never removed. The concurrent map lets threads asking for
     * different projects proceed without blocking one another.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Runs the work holding the project's lock and returns its result. The work's exceptions
     * pass through unchanged.
     */
    public <T> T runExclusive(String projectId, Callable<T> work) throws Exception {
        ReentrantLock lock = lockOf(projectId);
        // The lock is taken before the try, so the unlock in finally only ever runs once the lock
        // is actually held.
        lock.lock();
        try {
            return work.call();
        } finally {
            lock.unlock();
        }
    }

    /** Same as runExclusive for work that throws no checked exception. */
    public <T> T exclusive(String projectId, Supplier<T> work) {
        ReentrantLock lock = lockOf(projectId);
        lock.lock();
        try {
            return work.get();
        } finally {
            lock.unlock();
        }
    }

    private ReentrantLock lockOf(String projectId) {
        // computeIfAbsent creates the lock atomically, so two first callers for one project share
        // a single lock instead of each locking a private one.
        return locks.computeIfAbsent(projectId, id -> new ReentrantLock());
    }
}
