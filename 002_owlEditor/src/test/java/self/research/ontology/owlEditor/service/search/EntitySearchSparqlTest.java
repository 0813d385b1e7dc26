/*
 * Runs the same kinds of search as the OWL API test against EntitySearchSparql, with the data
 * written into a fresh project as a SPARQL INSERT DATA through OntologyMutationService. The
 * assertions match the OWL API test's, so both backends must give the same groups, ancestors and
 * match details for equivalent data. The last search replaces the regex over a label with a
 * whole-word plain match limited to one hit.
 */
package self.research.ontology.owlEditor.service.search;

import static org.assertj.core.api.Assertions.assertThat;
import static self.research.ontology.owlEditor.service.search.EntitySearchOwlApiTest.hits;
import static self.research.ontology.owlEditor.service.search.EntitySearchOwlApiTest.ids;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import self.research.ontology.owlEditor.service.OntologyMutationService;

@SpringBootTest
class EntitySearchSparqlTest {

    private static final String ZOO = "http://example.org/zoo#";

    @Autowired
    EntitySearchSparql search;
    @Autowired
    OntologyMutationService mutations;

    @Test
    void findsByLabelIriAndAnnotationGroupedByTypeWithClassAncestors() {
        // A random project id keeps this data apart from other tests that share the same store.
        String project = "search-" + UUID.randomUUID();
        // Puppy gets only a subClassOf and no owl:Class type, yet the IRI search below still
        // returns it in the CLASS group.
        mutations.applyRawUpdate(project, """
                PREFIX owl: <http://www.w3.org/2002/07/owl#>
                PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
                PREFIX zoo: <http://example.org/zoo#>
                INSERT DATA {
                  zoo:Animal a owl:Class ; rdfs:label "Animal" .
                  zoo:Dog a owl:Class ; rdfs:subClassOf zoo:Animal ; rdfs:label "Dog" ; rdfs:comment "A loyal pet" .
                  zoo:Puppy rdfs:subClassOf zoo:Dog ; rdfs:label "Puppy" .
                  zoo:OldDog a owl:Class ; rdfs:label "Old dog" ; owl:deprecated true .
                  zoo:rex a owl:NamedIndividual ; rdfs:label "Rex the dog" .
                  zoo:hasOwner a owl:ObjectProperty ; rdfs:label "has owner" .
                }""", false, "tester");
        // parse("") is used as the type set, and the class, individual and object property groups
        // all appear below.
        Set<EntitySearch.EntityType> all = EntitySearch.EntityType.parse("");

        Map<String, Object> byLabel = search.search(project, new EntitySearch.SearchRequest(
                SearchMatcher.plain("dog"), all, false, true, true, 50, false));
        assertThat(ids(byLabel, "CLASS")).containsExactly(ZOO + "Dog");
        assertThat(ids(byLabel, "INDIVIDUAL")).containsExactly(ZOO + "rex");
        assertThat(ids(byLabel, "OBJECT_PROPERTY")).isEmpty();
        // Only Dog matched as a class, so only its superclass Animal is listed.
        assertThat(byLabel.get("classAncestors")).isEqualTo(List.of(Map.of("id", ZOO + "Animal", "depth", 0)));

        Map<String, Object> byNote = search.search(project, new EntitySearch.SearchRequest(
                SearchMatcher.plain("LOYAL"), all, true, true, true, 50));
        assertThat(hits(byNote, "CLASS")).singleElement().satisfies(hit -> assertThat(hit.get("matches"))
                .asList().singleElement().hasFieldOrPropertyWithValue("kind", "annotation")
                .hasFieldOrPropertyWithValue("propertyLabel", "comment")
                .hasFieldOrPropertyWithValue("value", "A loyal pet"));

        // Puppy's chain gives Animal depth 0 and Dog depth 1, as in the OWL API test.
        Map<String, Object> byIri = search.search(project, new EntitySearch.SearchRequest(
                SearchMatcher.regex("zoo#pup"), all, false, false, true, 50));
        assertThat(ids(byIri, "CLASS")).containsExactly(ZOO + "Puppy");
        assertThat(byIri.get("classAncestors")).isEqualTo(List.of(
                Map.of("id", ZOO + "Animal", "depth", 0), Map.of("id", ZOO + "Dog", "depth", 1)));

        // The flags to of ask for whole words without regex, case matching or whitespace skipping,
        // so "old DOG" meets "Old dog" despite the case. That single hit fills the limit of 1, and
        // truncated stays false.
        Map<String, Object> whole = search.search(project, new EntitySearch.SearchRequest(
                SearchMatcher.of("old DOG", false, false, true, false), all, false, false, true, 1, false));
        assertThat(ids(whole, "CLASS")).containsExactly(ZOO + "OldDog");
        assertThat(whole.get("truncated")).isEqualTo(false);
    }
}
