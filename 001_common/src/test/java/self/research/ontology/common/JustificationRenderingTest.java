/*
 * Checks the justification helpers on one entailment that HermiT proves. It describes the
 * entailment, rebuilds it from the description, renders it with short-form labels, extracts its
 * entities, tells a conflict axiom from other axioms, strips SWRL rules from a copy and reads
 * equivalent properties from reasoner nodes.
 */
package self.research.ontology.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.reasoner.OWLReasoner;

/** An entailment found by HermiT, described, rebuilt from its description and rendered. */
class JustificationRenderingTest {

	/**
	 * Student is a subclass of Person and Person of Agent, so Student being a subclass of Agent is
	 * entailed but not asserted; the one rule restates Person as Agent.
	 */
	private final OWLOntology ontology = Fixtures.parse("""
			SubClassOf(:Student :Person) SubClassOf(:Person :Agent) DisjointClasses(:Agent :Rock)
			ClassAssertion(:Student :bob) EquivalentObjectProperties(:meets :knows)
			DLSafeRule(Body(ClassAtom(:Person Variable(:x))) Head(ClassAtom(:Agent Variable(:x))))
			""");
	private final OWLDataFactory df = ontology.getOWLOntologyManager().getOWLDataFactory();
	/**
	 * The short form turns each IRI into its local name, which gives "Student SubClassOf Agent".
	 */
	private final BiFunction<OWLEntity, OWLOntology, String> labels = (entity, o) -> entity.getIRI().getShortForm();

	@Test
	void entailmentIsDescribedRebuiltAndRendered() {
		OWLReasoner hermit = Fixtures.hermit(ontology);
		OWLAxiom entailed = df.getOWLSubClassOfAxiom(df.getOWLClass(Fixtures.T + "Student"), df.getOWLClass(Fixtures.T + "Agent"));
		assertThat(hermit.isEntailed(entailed)).isTrue();

		Map<String, Object> descriptor = JustificationRendering.describeEntailment(entailed);
		assertThat(descriptor).containsEntry("entailmentType", "SUBCLASS_OF");
		// A descriptor round trip for a subclass entailment; the two trailing arguments are passed
		// as null.
		assertThat(EntailmentAxiomBuilder.buildEntailmentAxiom((String) descriptor.get("entailmentType"),
				(String) descriptor.get("subjectIri"), (String) descriptor.get("targetIri"), null, null)).isEqualTo(entailed);
		assertThat(JustificationRendering.renderAxiom(entailed, ontology, labels)).isEqualTo("Student SubClassOf Agent");
		assertThat(JustificationRendering.extractEntities(entailed, ontology, labels))
				.extracting(entity -> entity.get("kind")).containsOnly("class");
		// DisjointClasses counts as a conflict axiom, while a subclass axiom does not.
		assertThat(JustificationRendering.isConflictAxiom(ontology.axioms(AxiomType.DISJOINT_CLASSES).findFirst().orElseThrow()))
				.isTrue();
		assertThat(JustificationRendering.isConflictAxiom(entailed)).isFalse();
		// The stripped result has no rules, and the next check shows the source keeps its one
		// rule.
		assertThat(JustificationRendering.stripSwrlRules(ontology).axioms(AxiomType.SWRL_RULE)).isEmpty();
		assertThat(ontology.axioms(AxiomType.SWRL_RULE)).hasSize(1);
		// meets and knows are declared equivalent, so the reasoner's node for meets holds knows.
		assertThat(ReasonerNodes.namedProperty(hermit.getEquivalentObjectProperties(df.getOWLObjectProperty(Fixtures.T + "meets"))))
				.contains(df.getOWLObjectProperty(Fixtures.T + "knows"));
		// An unknown entailment type is refused with IllegalArgumentException.
		assertThatThrownBy(() -> EntailmentAxiomBuilder.buildEntailmentAxiom("NO_SUCH", "a", "b", null, null))
				.isInstanceOf(IllegalArgumentException.class);
	}
}
