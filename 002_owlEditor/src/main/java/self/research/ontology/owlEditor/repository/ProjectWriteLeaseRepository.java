package self.research.ontology.owlEditor.repository;

import java.time.Instant;

/** Persistence for project write leases. */
public interface ProjectWriteLeaseRepository {

    /** Outcome of an acquisition attempt. */
    enum Acquisition {
        /**
         * Both ACQUIRED and TOOK_OVER mean the caller now holds the lease; only HELD means it does
         * not.
         */
        ACQUIRED,
        TOOK_OVER,
        /**
         * Someone else holds the lease.
         */
        HELD
    }

    /** Try to take the lease; {@link Acquisition#HELD} when someone else holds it. */
    Acquisition tryAcquire(String projectId, String ownerToken, String holder, Instant now, Instant expiresAt);

    /** Extend the lease only when {@code token} is the current holder's; returns whether it was renewed. */
    boolean renew(String projectId, String token, Instant expiresAt);

    /** Drop the lease only when {@code token} is still the holder's; returns whether it was released. */
    boolean release(String projectId, String token);
}
