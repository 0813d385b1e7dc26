package self.research.ontology.common.rules;

import java.util.List;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * The outcome of running the rules over an ontology.
 *
 * <p>It records what was run and what was <b>not</b>, because "consistent" is only worth anything when
 * the reader knows what the reasoner was allowed to see. A rule skipped because the engine could not
 * compile it is not a rule that passed.</p>
 */
public record RuleExecutionResult(
        Status status,
        OWLOntology working,
        List<DerivedFact> derived,
        List<String> executedRules,
        List<String> executedRuleIds,
        int engineRules,
        int translatedRules,
        List<SkippedRule> skippedRules,
        List<String> limitations,
        String snapshotId,
        Map<String, String> engineVersions,
        Stopping stopping,
        String message) {

    /** Uses the executed rule names as their ids as well. */
    public RuleExecutionResult(final Status status, final OWLOntology working, final List<DerivedFact> derived,
            final List<String> executedRules, final int engineRules, final int translatedRules,
            final List<SkippedRule> skippedRules, final List<String> limitations, final String snapshotId,
            final Map<String, String> engineVersions, final Stopping stopping, final String message) {
        // Both components receive the same list, so ids equal names here.
        this(status, working, derived, executedRules, executedRules, engineRules, translatedRules, skippedRules,
                limitations, snapshotId, engineVersions, stopping, message);
    }

    /** The overall outcome of a run. */
    public enum Status {
        /** Everything ran, within the supported profile. */
        COMPLETED("Completed within the supported profile"),
        /** Some rules did not run. The rest completed. */
        PARTIAL_RULES_SKIPPED("Partial: some rules were skipped"),
        /** The engine was unavailable. */
        PARTIAL_ENGINE_UNAVAILABLE("Partial: the rule engine was unavailable"),
        /** Forward chaining hit a round, time or derived-fact limit before converging. */
        PARTIAL_LIMIT_REACHED("Partial: a round, time or output limit was reached"),
        /** The job was cancelled. */
        CANCELLED("Cancelled"),
        /** The ontology was logically inconsistent. */
        INCONSISTENT("Inconsistent"),
        /** Execution failed. */
        FAILED("Failed");

        private final String label;

        Status(final String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** Only a run that completed everything asked of it may be presented as a finished answer. */
        public boolean complete() {
            // Every PARTIAL_* status, as well as CANCELLED, INCONSISTENT and FAILED, reports
            // false.
            return this == COMPLETED;
        }
    }

    /** Which guard stopped forward chaining. {@link #NONE} means it ran until nothing new appeared. */
    public enum Limit {
        /**
         * Records which guard stopped chaining.
         */
        NONE, ROUNDS, TIME, DERIVED_FACTS
    }

    /** Where a derived fact came from: the rule engine or the OWL reasoner. */
    public enum Origin {
        RULE_ENGINE, OWL_REASONER
    }

    public record DerivedFact(OWLAxiom axiom, Origin origin, int round) {}

    /**
     * A rule that did not run. The display name is what the rule calls itself; the stable id ties the
     * log line to the rule even when several rules share the same name.
     */
    public record SkippedRule(String ruleName, String ruleId, String reason) {

        public SkippedRule(final String ruleId, final String reason) {
            // The id doubles as the display name when no separate name is known.
            this(ruleId, ruleId, reason);
        }
    }

    /**
     * Where forward chaining stopped and why, so a reviewer can see how far execution got.
     * {@code converged} is true when nothing further was derivable, and {@code limit} is
     * the guard that ended the run otherwise.
     */
    public record Stopping(int rounds, int maxRounds, long elapsedMillis, long maxMillis, Limit limit, boolean converged) {}

    /** Whether the run finished completely. */
    public boolean complete() {
        return status.complete();
    }

    /**
     * The consistency <b>caveat</b>. A partial run can still be consistent, but the word alone is not
     * the same claim as a complete one, and a reviewer must see which rules the claim did not cover.
     */
    public String consistencyStatement() {
        return switch (status) {
            case COMPLETED -> "The ontology and all enabled rules are consistent within the supported rule profile.";
            // An inconsistency is still scoped, since it was found using only the rules that ran.
            case INCONSISTENT -> "The ontology is inconsistent" + scope();
            case CANCELLED, FAILED -> "Consistency was not determined.";
            // Covers every PARTIAL_* status. A new Status constant would land here and be called
            // consistent unless given its own case.
            default -> "The ontology is consistent" + scope()
                    + "; the result is incomplete, so rules that did not run were not checked.";
        };
    }

    private String scope() {
        // The leading space lets this follow "consistent" or "inconsistent" directly.
        return " as far as the OWL axioms and the rules that ran can tell";
    }
}
