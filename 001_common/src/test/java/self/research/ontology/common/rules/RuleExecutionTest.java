/*
 * Tests RuleExecution, which chains the people rules through a RuleStage and checks the result
 * with a reasoner within the bounds of RuleExecutionLimits. The stage here always answers the same
 * fact, alice's ageNextYear of 21, so round 1 adds it and every limit can be reached with small
 * numbers. One test forces each stopping limit and cancellation. The other covers the statuses for
 * a missing engine, disabled rules, an inconsistent ontology and a reasoner that cannot be built.
 */
package self.research.ontology.common.rules;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;

import self.research.ontology.common.Fixtures;
import self.research.ontology.common.RuleStage;
import self.research.ontology.common.rules.RuleExecutionResult.Limit;
import self.research.ontology.common.rules.RuleExecutionResult.SkippedRule;
import self.research.ontology.common.rules.RuleExecutionResult.Status;

class RuleExecutionTest {

    /**
     * Every run must leave this ontology untouched and work on its own copy; the cancelled case
     * checks that the fact never reaches it.
     */
    private final OWLOntology people = Fixtures.parse(Fixtures.PEOPLE);
    private final OWLDataFactory df = people.getOWLOntologyManager().getOWLDataFactory();
    /**
     * The only fact any round can add, so the derived count never goes above 1.
     */
    private final OWLAxiom nextYear = df.getOWLDataPropertyAssertionAxiom(df.getOWLDataProperty(Fixtures.T + "ageNextYear"),
            df.getOWLNamedIndividual(Fixtures.T + "alice"), df.getOWLLiteral(21));
    /** Answers what the engine rule concludes. */
    private final RuleStage stage = (ontology, rules) -> Optional.of(Set.of(nextYear));
    /**
     * Fixtures::hermit is the reasoner factory; a factory that throws instead makes the run FAILED
     * below.
     */
    private final RuleExecution execution = new RuleExecution(stage, Fixtures::hermit, "HermiT");

    @Test
    void eachLimitEndsChainingWithAPartialResult() {
        // One round allowed: round 1 adds the fact, then the rounds limit ends chaining with a
        // partial result that still holds it.
        final RuleExecutionResult rounds = execution.run(people, "s1", new RuleExecutionLimits(1, 60_000, 100, () -> false));
        assertThat(rounds.status()).isEqualTo(Status.PARTIAL_LIMIT_REACHED);
        // elapsedMillis is copied from the result itself because it varies from run to run; every
        // other field must match exactly.
        assertThat(rounds.stopping()).isEqualTo(new RuleExecutionResult.Stopping(1, 1,
                rounds.stopping().elapsedMillis(), 60_000, Limit.ROUNDS, false));
        assertThat(rounds.working().containsAxiom(nextYear)).isTrue();
        assertThat(rounds.message()).startsWith("Stopped by the rounds limit after round 1");

        // A cap of one derived fact is reached by the very first fact.
        final RuleExecutionResult facts = execution.run(people, "s1", new RuleExecutionLimits(8, 60_000, 1, () -> false));
        assertThat(facts.status()).isEqualTo(Status.PARTIAL_LIMIT_REACHED);
        assertThat(facts.stopping().limit()).isEqualTo(Limit.DERIVED_FACTS);
        assertThat(facts.derived()).hasSize(1);
        // Disjoint Adult and Person make the people ontology inconsistent; the status is
        // INCONSISTENT even though the same derived-facts limit is hit.
        final OWLOntology clash = Fixtures.parse(Fixtures.PEOPLE + "DisjointClasses(:Adult :Person)");
        assertThat(execution.run(clash, "s1", new RuleExecutionLimits(8, 60_000, 1, () -> false)).status())
                .isEqualTo(Status.INCONSISTENT);

        // A zero time budget still lets one round run before TIME stops chaining.
        final RuleExecutionResult time = execution.run(people, "s1", new RuleExecutionLimits(8, 0, 100, () -> false));
        assertThat(time.stopping().limit()).isEqualTo(Limit.TIME);
        assertThat(time.stopping().rounds()).isEqualTo(1);
        final OWLOntology late = Fixtures.parse(Fixtures.PEOPLE + "DisjointClasses(:Adult :Person)");
        // With the time limit hit, an inconsistent ontology is still reported as INCONSISTENT.
        assertThat(execution.run(late, "s1", new RuleExecutionLimits(8, 0, 100, () -> false)).status())
                .isEqualTo(Status.INCONSISTENT);

        // A cancel check that always answers true ends as CANCELLED before consistency is decided.
        final RuleExecutionResult cancelled = execution.run(people, "s1", RuleExecutionLimits.defaults().withCancel(() -> true));
        assertThat(cancelled.status()).isEqualTo(Status.CANCELLED);
        assertThat(cancelled.consistencyStatement()).isEqualTo("Consistency was not determined.");
        assertThat(people.containsAxiom(nextYear)).isFalse();
    }

    @Test
    void statusesTellWhatDidNotRun() {
        // With a null stage only the adult rule counts as executed; next year, with rule id
        // r-next, is listed as skipped and its fact never appears.
        final RuleExecutionResult noEngine = new RuleExecution(null, Fixtures::hermit, "HermiT")
                .run(people, "s2", RuleExecutionLimits.defaults());
        assertThat(noEngine.status()).isEqualTo(Status.PARTIAL_ENGINE_UNAVAILABLE);
        assertThat(noEngine.executedRules()).containsExactly("adult");
        assertThat(noEngine.skippedRules())
                .containsExactly(new SkippedRule("next year", "r-next", "no rule engine is available here"));
        assertThat(noEngine.limitations())
                .containsExactly("1 rule was left out of reasoning because no rule engine is available here.");
        assertThat(noEngine.working().containsAxiom(nextYear)).isFalse();

        // String.replace puts enabled "false" before every ruleId annotation, which disables each
        // rule that has one; here that leaves only adult running.
        final OWLOntology disabled = Fixtures.parse(Fixtures.PEOPLE.replace("Annotation(<http://ontocode.org/ns#ruleId>",
                "Annotation(<http://ontocode.org/ns#enabled> \"false\") Annotation(<http://ontocode.org/ns#ruleId>"));
        final RuleExecutionResult stripped = execution.run(disabled, "s3", RuleExecutionLimits.defaults());
        // Disabled rules do not lower the status: the run is COMPLETED, with one limitation line
        // about the left-out rule.
        assertThat(stripped.status()).isEqualTo(Status.COMPLETED);
        assertThat(stripped.executedRules()).containsExactly("adult");
        assertThat(stripped.limitations()).containsExactly("1 rule was left out: disabled, or a SQWRL query.");
        assertThat(stripped.working().containsAxiom(nextYear)).isFalse();

        final OWLOntology clash = Fixtures.parse(Fixtures.PEOPLE + "DisjointClasses(:Adult :Person)");
        assertThat(execution.run(clash, "s4", RuleExecutionLimits.defaults()).status()).isEqualTo(Status.INCONSISTENT);

        // A reasoner factory that throws makes the run FAILED, and the exception's message carries
        // into the result message.
        final RuleExecutionResult failed = new RuleExecution(stage, ontology -> {
            throw new IllegalStateException("no reasoner");
        }, "none").run(people, "s5", RuleExecutionLimits.defaults());
        assertThat(failed.status()).isEqualTo(Status.FAILED);
        assertThat(failed.message()).contains("no reasoner");
    }
}
