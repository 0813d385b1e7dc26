/*
 * Checks that SwrlComparisonTranslator turns the fixture's rule labelled adult into a plain OWL
 * axiom and gives empty for the rule labelled next year. It then checks that HermiT, given that
 * axiom in place of every SWRL rule, finds exactly alice in Adult.
 */
package self.research.ontology.common;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;
import org.semanticweb.owlapi.reasoner.OWLReasoner;

class SwrlComparisonTranslatorTest {

	@Test
	void comparisonRuleBecomesAnAxiomHermitReasonsWith() {
		// bob is a Person aged 12, so a correct translation must keep him out of Adult; alice is
		// expected to be the only instance.
		OWLOntology people = Fixtures.parse(Fixtures.PEOPLE
				+ "ClassAssertion(:Person :bob) DataPropertyAssertion(:age :bob \"12\"^^xsd:integer)");
		OWLDataFactory df = people.getOWLOntologyManager().getOWLDataFactory();
		SWRLRule adult = rule(people, "adult");

		// orElseThrow fails the test right here if the adult rule yields no axiom.
		OWLAxiom axiom = SwrlComparisonTranslator.translate(adult, df).orElseThrow();
		assertThat(SwrlComparisonTranslator.translate(rule(people, "next year"), df)).isEmpty();

		// Every SWRL rule is removed first, so any Adult instance the reasoner reports can only
		// come from the translated axiom.
		people.getOWLOntologyManager().removeAxioms(people, people.axioms(AxiomType.SWRL_RULE));
		people.getOWLOntologyManager().addAxiom(people, axiom);
		OWLReasoner hermit = Fixtures.hermit(people);
		assertThat(hermit.getInstances(df.getOWLClass(Fixtures.T + "Adult")).entities())
				.containsExactly(df.getOWLNamedIndividual(Fixtures.T + "alice"));
	}

	/**
	 * Returns the first SWRL rule with any annotation whose value text contains label; with no
	 * match orElseThrow throws NoSuchElementException, so a changed fixture fails loudly.
	 */
	private static SWRLRule rule(OWLOntology ontology, String label) {
		return ontology.axioms(AxiomType.SWRL_RULE)
				.filter(rule -> rule.annotations().anyMatch(a -> a.getValue().toString().contains(label)))
				.findFirst().orElseThrow();
	}
}
