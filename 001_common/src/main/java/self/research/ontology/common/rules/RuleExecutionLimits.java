package self.research.ontology.common.rules;

import java.util.function.BooleanSupplier;

/**
 * Bounds on forward chaining.
 *
 * <p>A rule set that keeps deriving new facts would otherwise run without end. These limits
 * stop it from the outside: a round count, a time budget, a cap on derived facts and a
 * cancellation check.</p>
 */
public record RuleExecutionLimits(int maxRounds, long maxMillis, int maxDerivedFacts, BooleanSupplier cancelled) {

    /** 8 rounds, two minutes, 50,000 derived facts, never cancelled. */
    public static RuleExecutionLimits defaults() {
        // Any one of these limits ends forward chaining.
        return new RuleExecutionLimits(8, 120_000L, 50_000, () -> false);
    }

    /**
     * Returns a copy with only the cancellation check replaced.
     */
    public RuleExecutionLimits withCancel(final BooleanSupplier cancel) {
        return new RuleExecutionLimits(maxRounds, maxMillis, maxDerivedFacts, cancel);
    }
}
