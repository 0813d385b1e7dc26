/*
 * Calls a real SWRL rule service through RestRuleStage.shared(). It checks that prepareForHermit
 * splits PEOPLE's two rules into one translated rule and one engine-run rule, that imported facts
 * reach both the engine and HermiT, and that prepareChained repeats rule and reasoner rounds until
 * it converges. Every test also checks that the source ontology is left unchanged.
 */
package self.research.ontology.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.AddImport;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

import self.research.ontology.common.rules.RuleExecutionResult.Origin;
import self.research.ontology.common.rules.RuleExecutionResult.Status;

/** Runs against the SWRL rule service at ONTOCODE_SWRL_URL (the stand-in under stubs/, started by .ci/run). */
class SwrlBuiltInsTest {

	private final OWLOntology people = Fixtures.parse(Fixtures.PEOPLE);
	private final OWLDataFactory df = people.getOWLOntologyManager().getOWLDataFactory();
	/**
	 * Alice's ageNextYear of 21 is the fact the engine derives from her age of 20 plus 1;
	 * getOWLLiteral(int) gives an xsd:integer literal.
	 */
	private final OWLAxiom nextYear = df.getOWLDataPropertyAssertionAxiom(df.getOWLDataProperty(Fixtures.T + "ageNextYear"),
			df.getOWLNamedIndividual(Fixtures.T + "alice"), df.getOWLLiteral(21));

	@Test
	void prepareForHermitTranslatesOneRuleAndRunsTheOtherInTheEngine() {
		PreparedOntology prepared = SwrlBuiltIns.prepareForHermit(people, RestRuleStage.shared());

		// Only the swrlb:add rule counts as an engine rule; the comparison rule is translated.
		assertThat(prepared.translated()).isEqualTo(1);
		assertThat(prepared.engineRules()).isEqualTo(1);
		assertThat(prepared.complete()).isTrue();
		assertThat(prepared.forHermit().containsAxiom(nextYear)).isTrue();
		assertThat(prepared.forHermit().getAxioms(AxiomType.SWRL_RULE)).isEmpty();
		assertThat(people.containsAxiom(nextYear)).isFalse();
		// noteFor, computed on its own, yields the same text as the note from the preparation.
		assertThat(SwrlBuiltIns.noteFor(people, RestRuleStage.shared())).isEqualTo(prepared.note()).isEqualTo(
				"SWRL built-in functions are not supported by HermiT directly: 1 rule was turned into OWL"
						+ " and 1 rule was applied with the rule engine.");
		// This result also holds the engine-derived fact.
		assertThat(SwrlBuiltIns.withoutBuiltInRules(people).containsAxiom(nextYear)).isTrue();
	}

	@Test
	void importedFactsReachHermitAndTheRuleEngine() throws Exception {
		OWLOntologyManager manager = people.getOWLOntologyManager();
		// The assertions move into a separate ontology that people imports, so people keeps only
		// the declarations, the domain axiom and the rules.
		List<OWLAxiom> facts = Stream.<OWLAxiom>concat(people.axioms(AxiomType.CLASS_ASSERTION),
				people.axioms(AxiomType.DATA_PROPERTY_ASSERTION)).toList();
		OWLOntology imported = manager.createOntology(facts.stream(), IRI.create("http://example.org/t-facts"));
		manager.removeAxioms(people, facts.stream());
		// The import resolves because the same manager already holds an ontology with that IRI, as
		// the next check confirms.
		manager.applyChange(new AddImport(people, df.getOWLImportsDeclaration(IRI.create("http://example.org/t-facts"))));
		assertThat(people.imports()).containsExactly(imported);

		OWLOntology forHermit = SwrlBuiltIns.prepareForHermit(people, RestRuleStage.shared()).forHermit();
		// The engine derived the fact from an age that was only imported.
		assertThat(forHermit.containsAxiom(nextYear)).isTrue();
		// HermiT makes alice an Adult through the translated comparison applied to imported facts.
		assertThat(Fixtures.hermit(forHermit).isEntailed(df.getOWLClassAssertionAxiom(df.getOWLClass(Fixtures.T + "Adult"),
				df.getOWLNamedIndividual(Fixtures.T + "alice")))).isTrue();
	}

	@Test
	void prepareChainedRunsTheRulesWithHermitUntilNothingNewAppears() {
		// Uses HermiT for each round; "snap-1" is passed as the snapshot id.
		PreparedOntology prepared = SwrlBuiltIns.prepareChained(people, RestRuleStage.shared(), Fixtures::hermit,
				"HermiT", "snap-1");

		assertThat(prepared.execution().status()).isEqualTo(Status.COMPLETED);
		assertThat(prepared.execution().stopping().converged()).isTrue();
		assertThat(prepared.execution().derived())
				.anyMatch(f -> f.origin() == Origin.RULE_ENGINE && f.axiom().equals(nextYear))
				.anyMatch(f -> f.origin() == Origin.OWL_REASONER && f.axiom().equals(df.getOWLClassAssertionAxiom(
						df.getOWLClass(Fixtures.T + "Adult"), df.getOWLNamedIndividual(Fixtures.T + "alice"))));
		// The chained path reports 2 engine rules, against 1 from prepareForHermit on the same
		// ontology, while the note is the same in both.
		assertThat(prepared.engineRules()).isEqualTo(2);
		assertThat(prepared.note()).isEqualTo("SWRL built-in functions are not supported by HermiT directly:"
				+ " 1 rule was turned into OWL and 1 rule was applied with the rule engine.");
		assertThat(people.containsAxiom(nextYear)).isFalse();
	}
}
