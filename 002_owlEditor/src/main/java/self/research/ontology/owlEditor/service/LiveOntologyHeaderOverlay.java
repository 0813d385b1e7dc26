/*
 * Replaces the ontology IRI, version IRI and annotations in a project metadata map with values
 * read from the cached OWL API ontology. This happens only when the desktop OWL API service
 * reports itself authoritative for the project and the cache holds an entry. apply makes these
 * checks and looks up the cache, and overlay writes the values.
 */
package self.research.ontology.owlEditor.service;

import java.util.Map;

import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyID;

import self.research.ontology.owlEditor.cache.ProjectOntologyCache;
import self.research.ontology.owlEditor.service.owlapi.OwlApiOntologyMetadataQueryService;

final class LiveOntologyHeaderOverlay {

    private LiveOntologyHeaderOverlay() {
    }

    static void apply(Map<String, Object> metadata, String projectId,
                      ProjectOntologyCache cache, DesktopOwlApiMutationService desktopOwlApi) {
        if (cache == null || desktopOwlApi == null
                || !desktopOwlApi.isAuthoritative(projectId)) {
            return;
        }
        cache.get(projectId).ifPresent(entry -> overlay(metadata, entry.ontology()));
    }

    static void overlay(Map<String, Object> metadata, OWLOntology ontology) {
        OWLOntologyID id = ontology.getOntologyID();
        // For an anonymous ontology, the existing IRI keys are left alone. Once an ontology IRI
        // exists, a missing version IRI removes any stale versionIRI entry. Annotations are
        // replaced in every case.
        if (id.getOntologyIRI().isPresent()) {
            metadata.put("ontologyIRI", id.getOntologyIRI().get().toString());
            if (id.getVersionIRI().isPresent()) {
                metadata.put("versionIRI", id.getVersionIRI().get().toString());
            } else {
                metadata.remove("versionIRI");
            }
        }
        metadata.put("annotations",
                OwlApiOntologyMetadataQueryService.buildAnnotations(ontology));
    }
}
