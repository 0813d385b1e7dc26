package self.research.ontology.common.admission;

import java.time.Duration;

/**
 * Per-operation-kind overrides of the base {@link AdmissionProperties}.
 *
 * <p>{@code maxShare} bounds how much of the global capacity this kind may
 * occupy at once. The fairness limits apply per owner within the kind.
 */
public record KindSettings(
        String kind,
        double maxShare,
        int maxActivePerOwner,
        int maxWaitingPerOwner,
        Duration maxWait,
        int maxWaiters) {

    public KindSettings {
        // The negated form also rejects NaN, which would fail every comparison.
        if (!(maxShare > 0.0 && maxShare <= 1.0)) {
            throw new IllegalArgumentException("maxShare must be in (0,1]");
        }
        if (maxActivePerOwner < 1) {
            throw new IllegalArgumentException("maxActivePerOwner must be at least 1");
        }
        if (maxWaitingPerOwner < 0 || maxWaiters < 0) {
            throw new IllegalArgumentException("waiter limits must not be negative");
        }
        // A null wait is rejected together with negative ones. Zero is accepted.
        if (maxWait == null || maxWait.isNegative()) {
            throw new IllegalArgumentException("maxWait must not be negative");
        }
    }

    /** Kind limits seeded from the base properties, with full capacity share. */
    public static KindSettings fromProperties(String kind, AdmissionProperties base) {
        // A share of 1.0 leaves the kind bounded only by the global capacity.
        return new KindSettings(
                kind,
                1.0,
                base.maxActivePerOwner(),
                base.maxWaitingPerOwner(),
                base.maxWait(),
                base.maxWaiters());
    }
}
