package self.research.ontology.owlEditor.cache;

import java.util.Optional;

import org.semanticweb.owlapi.model.OWLOntology;

/**
 * The OWL API copies of project ontologies kept loaded in memory. The desktop
 * build holds them; this service has no such bean.
 */
public interface ProjectOntologyCache {

    /** The loaded copy of the project, or empty when none is loaded. */
    Optional<Entry> get(String projectId);

    /** One loaded project ontology. */
    record Entry(OWLOntology ontology) {
    }
}
