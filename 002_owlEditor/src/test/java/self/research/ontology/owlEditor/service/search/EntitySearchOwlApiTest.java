/*
 * Builds a small zoo ontology in memory with the OWL API and runs four EntitySearchOwlApi searches
 * over it: by label, by a comment annotation, by IRI with a regex, and by a regex over a label.
 * Each response groups its hits by entity type under "groups". It lists the superclasses of
 * matched classes under "classAncestors", each with its depth from the top. hits and ids read
 * those groups and are shared with the SPARQL test, so both search backends are held to the same
 * answers.
 */
package self.research.ontology.owlEditor.service.search;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.parameters.Imports;

import self.research.ontology.owlEditor.hierarchy.HierarchySnapshotBuilder;

class EntitySearchOwlApiTest {

    private static final String ZOO = "http://example.org/zoo#";

    @Test
    void findsByLabelIriAndAnnotationGroupedByTypeWithClassAncestors() throws Exception {
        OWLOntology ont = OWLManager.createOWLOntologyManager().createOntology(IRI.create("http://example.org/zoo"));
        OWLDataFactory df = ont.getOWLOntologyManager().getOWLDataFactory();
        add(ont, df.getOWLClass(ZOO + "Animal"), "Animal");
        add(ont, df.getOWLClass(ZOO + "Dog"), "Dog");
        add(ont, df.getOWLClass(ZOO + "Puppy"), "Puppy");
        add(ont, df.getOWLClass(ZOO + "OldDog"), "Old dog");
        add(ont, df.getOWLNamedIndividual(ZOO + "rex"), "Rex the dog");
        add(ont, df.getOWLObjectProperty(ZOO + "hasOwner"), "has owner");
        ont.add(df.getOWLSubClassOfAxiom(df.getOWLClass(ZOO + "Dog"), df.getOWLClass(ZOO + "Animal")),
                df.getOWLSubClassOfAxiom(df.getOWLClass(ZOO + "Puppy"), df.getOWLClass(ZOO + "Dog")),
                df.getOWLAnnotationAssertionAxiom(df.getRDFSComment(), IRI.create(ZOO + "Dog"), df.getOWLLiteral("A loyal pet")),
                df.getOWLAnnotationAssertionAxiom(df.getOWLDeprecated(), IRI.create(ZOO + "OldDog"), df.getOWLLiteral(true)));
        EntitySearchOwlApi search = new EntitySearchOwlApi(new HierarchySnapshotBuilder());
        // parse(null) serves as the full type set here, and the class, individual and object
        // property groups all appear in the responses.
        Set<EntitySearch.EntityType> all = EntitySearch.EntityType.parse(null);

        Map<String, Object> byLabel = search.search(ont, new EntitySearch.SearchRequest(
                SearchMatcher.plain("dog"), all, false, true, true, 50, false), Imports.INCLUDED);
        // The label "Old dog" also contains "dog" but is not returned here. OldDog carries
        // owl:deprecated, and the regex search at the end, whose second flag is false, does find
        // it.
        assertThat(ids(byLabel, "CLASS")).containsExactly(ZOO + "Dog");
        assertThat(ids(byLabel, "INDIVIDUAL")).containsExactly(ZOO + "rex");
        assertThat(ids(byLabel, "OBJECT_PROPERTY")).isEmpty();
        // Dog's only superclass is Animal, at depth 0, and the matched class itself is not listed.
        assertThat(byLabel.get("classAncestors")).isEqualTo(List.of(Map.of("id", ZOO + "Animal", "depth", 0)));

        // This differs from the label search only in its first flag and in having no last
        // argument. "LOYAL" still matches because plain matching ignores case, and the hit reports
        // the rdfs:comment match as an annotation with its property label and value.
        Map<String, Object> byNote = search.search(ont, new EntitySearch.SearchRequest(
                SearchMatcher.plain("LOYAL"), all, true, true, true, 50), Imports.INCLUDED);
        assertThat(hits(byNote, "CLASS")).singleElement().satisfies(hit -> assertThat(hit.get("matches"))
                .asList().singleElement().hasFieldOrPropertyWithValue("kind", "annotation")
                .hasFieldOrPropertyWithValue("propertyLabel", "comment")
                .hasFieldOrPropertyWithValue("value", "A loyal pet"));

        // The lower-case "pup" finds the IRI ending in "Puppy", so regex matching ignores case as
        // well.
        Map<String, Object> byIri = search.search(ont, new EntitySearch.SearchRequest(
                SearchMatcher.regex("zoo#pup"), all, false, false, true, 50), Imports.INCLUDED);
        assertThat(ids(byIri, "CLASS")).containsExactly(ZOO + "Puppy");
        // Depth counts down from the root: Puppy's chain of Animal then Dog gives Animal depth 0
        // and Dog depth 1.
        assertThat(byIri.get("classAncestors")).isEqualTo(List.of(
                Map.of("id", ZOO + "Animal", "depth", 0), Map.of("id", ZOO + "Dog", "depth", 1)));

        Map<String, Object> byRegex = search.search(ont, new EntitySearch.SearchRequest(
                SearchMatcher.regex("^old d.g$"), all, false, false, true, 50, false), Imports.INCLUDED);
        assertThat(ids(byRegex, "CLASS")).containsExactly(ZOO + "OldDog");
    }

    /**
     * Declares the entity and gives it an rdfs:label, the two axioms each entity here needs in
     * order to be found by label.
     */
    private static void add(OWLOntology ont, OWLEntity entity, String label) {
        OWLDataFactory df = ont.getOWLOntologyManager().getOWLDataFactory();
        ont.add(df.getOWLDeclarationAxiom(entity),
                df.getOWLAnnotationAssertionAxiom(entity.getIRI(), df.getRDFSLabel(label)));
    }

    /**
     * The unchecked cast relies on "groups" mapping each type name to a list of hit maps.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> hits(Map<String, Object> response, String type) {
        return ((Map<String, List<Map<String, Object>>>) response.get("groups")).get(type);
    }

    static List<Object> ids(Map<String, Object> response, String type) {
        return hits(response, type).stream().map(h -> h.get("id")).toList();
    }
}
