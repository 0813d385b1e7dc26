/*
 * Reads asserted subclass axioms from an OWL API ontology to list a class's named parents, and
 * tells XSD, RDF, RDFS and OWL API error-namespace classes apart from user classes.
 * namedParentIris walks the given ontology and, when the Imports value asks for it, its import
 * closure. isBuiltInOrPlaceholder is a static prefix test that needs no ontology.
 */
package self.research.ontology.owlEditor.hierarchy;

import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.model.parameters.Imports;

/**
 * Reads the asserted class hierarchy of an OWL API ontology: the named
 * parents of a class and which classes never appear in it.
 */
public class HierarchySnapshotBuilder {

    /**
     * Namespaces whose classes are vocabulary or OWL API parse-error placeholders,
     * never user classes.
     */
    private static final String[] HIDDEN_NAMESPACES = {
            "http://www.w3.org/2001/XMLSchema#",
            "http://www.w3.org/2000/01/rdf-schema#",
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            "http://org.semanticweb.owlapi/error#"
    };

    /**
     * IRIs of the named classes {@code cls} is asserted a subclass of, in
     * {@code imports}' reach. Class expressions and the class itself are left out;
     * the set is empty, never null, for a class without parents.
     */
    public Set<String> namedParentIris(OWLOntology ont, OWLClass cls, Imports imports) {
        // A LinkedHashSet drops a parent asserted by more than one axiom or ontology, and keeps
        // the order in which the axioms were met.
        Set<String> parents = new LinkedHashSet<>();
        // Imports.INCLUDED streams the ontology and its import closure, while EXCLUDED streams
        // only the ontology itself.
        imports.stream(ont)
                .flatMap(o -> o.subClassAxiomsForSubClass(cls))
                .map(OWLSubClassOfAxiom::getSuperClass)
                .filter(sup -> sup.isNamed() && !sup.equals(cls))
                .forEach(sup -> parents.add(sup.asOWLClass().getIRI().toString()));
        return parents;
    }

    /** Whether {@code c} is an XSD/RDF/RDFS vocabulary term or an OWL API placeholder. */
    public static boolean isBuiltInOrPlaceholder(OWLClass c) {
        String iri = c.getIRI().toString();
        // A plain prefix test: an IRI made of the XSD namespace followed by a local name matches,
        // while an IRI that only contains a namespace further along does not.
        for (String namespace : HIDDEN_NAMESPACES) {
            if (iri.startsWith(namespace)) {
                return true;
            }
        }
        return false;
    }
}
