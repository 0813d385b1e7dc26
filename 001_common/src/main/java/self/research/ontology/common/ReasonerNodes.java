package self.research.ontology.common;

import java.util.Optional;

import org.semanticweb.owlapi.model.AsOWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.reasoner.Node;

/** Shared helpers for pulling concrete names out of OWL API reasoner nodes. */
public final class ReasonerNodes {

	private ReasonerNodes() {
	}

	/**
	 * The first named object property in the node, in sorted order. Anonymous (inverse) property expressions are
	 * dropped rather than guessed through.
	 */
	public static Optional<OWLObjectProperty> namedProperty(Node<OWLObjectPropertyExpression> node) {
		// Sorting makes the pick the same on every run whatever order the node yields. The result
		// is empty when the node holds only inverse expressions.
		return node.entities()
				.filter(property -> !property.isAnonymous())
				.map(AsOWLObjectProperty::asOWLObjectProperty)
				.sorted()
				.findFirst();
	}
}
