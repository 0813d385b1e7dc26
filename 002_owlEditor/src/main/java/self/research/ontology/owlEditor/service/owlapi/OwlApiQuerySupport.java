/*
 * Offers a label lookup that prefers literal rdfs:label annotations and otherwise falls back to
 * the IRI's short form.
 */
package self.research.ontology.owlEditor.service.owlapi;

import java.util.Comparator;
import java.util.Optional;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.parameters.Imports;

/** Small read helpers over an OWL API ontology. */
public final class OwlApiQuerySupport {

    private OwlApiQuerySupport() {
    }

    /**
     * The {@code rdfs:label} of {@code iri}, imports included, else its local
     * name. With several labels the alphabetically first is taken, so the answer
     * does not change between calls.
     */
    public static String getLabel(OWLOntology ont, IRI iri) {
        // Searching with Imports.INCLUDED lets a label declared in an imported ontology name an
        // entity of this one.
        return ont.annotationAssertionAxioms(iri, Imports.INCLUDED)
                .filter(axiom -> axiom.getProperty().isLabel())
                .map(axiom -> axiom.getValue().asLiteral())
                .flatMap(Optional::stream)
                .map(OWLLiteral::getLiteral)
                .min(Comparator.naturalOrder())
                .orElse(iri.getShortForm());
    }
}
