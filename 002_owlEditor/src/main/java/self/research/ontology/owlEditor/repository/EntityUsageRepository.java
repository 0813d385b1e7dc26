package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.EntityUsageDocument;

/**
 * Storage for entity-usage summaries, keyed by project + entity IRI.
 */
public interface EntityUsageRepository {

    /**
     * Empty when the project holds no summary for the IRI. The (projectId, entityIri) pair is the
     * key the deletes select on.
     */
    Optional<EntityUsageDocument> findByProjectIdAndEntityIri(String projectId, String entityIri);

    /** Persists the summaries. */
    void saveAll(List<EntityUsageDocument> usages);

    /** Removes the summaries of the named entities. */
    void deleteByProjectIdAndEntityIriIn(String projectId, List<String> entityIris);

    /** Removes all summaries of the project. */
    void deleteByProjectId(String projectId);
}
