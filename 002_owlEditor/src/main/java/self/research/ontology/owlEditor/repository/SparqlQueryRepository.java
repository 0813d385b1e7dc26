package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.SparqlQueryEntity;

/** Data access for saved SPARQL queries. */
public interface SparqlQueryRepository {

    /** Saved queries of a project. */
    List<SparqlQueryEntity> findByProjectId(String projectId);

    /**
     * Looks up a saved query by its own id, not the project id; empty when none exists.
     */
    Optional<SparqlQueryEntity> findById(String id);

    SparqlQueryEntity save(SparqlQueryEntity query);

    void deleteById(String id);
}
