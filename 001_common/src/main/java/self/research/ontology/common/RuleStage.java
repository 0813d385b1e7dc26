package self.research.ontology.common;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.SWRLRule;

/**
 * Something that can execute SWRL rules through a real rule engine instead of skipping them. It runs the
 * ontology's SWRL rules and returns the axioms those rules imply, which then participate in reasoning.
 */
public interface RuleStage {

	/**
	 * Runs the given rules against the ontology and returns what they imply, or empty when the engine is
	 * unavailable.
	 */
	Optional<Set<OWLAxiom>> infer(OWLOntology ontology, Collection<SWRLRule> rules);

	/** Short label for disclosures. */
	default String describe() {
		// Implementations override this. The text appears in user-facing disclosures.
		return "custom rule engine";
	}
}
