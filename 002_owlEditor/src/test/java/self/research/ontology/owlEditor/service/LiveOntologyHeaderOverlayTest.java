package self.research.ontology.owlEditor.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.AddOntologyAnnotation;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyID;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;

class LiveOntologyHeaderOverlayTest {

    @Test
    void overlaysTheHeaderOnlyFromAnAuthoritativeDesktopCopy() throws Exception {
        OWLOntology ont = OWLManager.createOWLOntologyManager().createOntology(new OWLOntologyID(
                IRI.create("http://example.org/live"), IRI.create("http://example.org/live/2")));
        OWLDataFactory df = ont.getOWLOntologyManager().getOWLDataFactory();
        ont.applyChange(new AddOntologyAnnotation(ont,
                df.getOWLAnnotation(df.getRDFSLabel(), df.getOWLLiteral("Live", "en"))));
        ProjectOntologyCache cache = id -> Optional.of(new ProjectOntologyCache.Entry(ont));

        Map<String, Object> stored = new HashMap<>(Map.of("ontologyIRI", "http://example.org/old"));
        LiveOntologyHeaderOverlay.apply(stored, "p1", cache, id -> false);
        LiveOntologyHeaderOverlay.apply(stored, "p1", null, id -> true);
        assertThat(stored).isEqualTo(Map.of("ontologyIRI", "http://example.org/old"));

        LiveOntologyHeaderOverlay.apply(stored, "p1", cache, id -> true);
        assertThat(stored).containsEntry("ontologyIRI", "http://example.org/live")
                .containsEntry("versionIRI", "http://example.org/live/2")
                .containsEntry("annotations", List.of(Map.of(
                        "property", "http://www.w3.org/2000/01/rdf-schema#label", "value", "Live", "language", "en")));
    }
}
