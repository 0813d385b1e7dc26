package self.research.ontology.owlEditor.repository;

import java.util.Optional;

import self.research.ontology.owlEditor.document.TopLevelClassCacheDoc;

/** Cache of a project's top-level classes. */
public interface TopLevelClassCacheRepository {

    /**
     * Cache entries are keyed by project id, at most one per project.
     */
    Optional<TopLevelClassCacheDoc> findById(String projectId);

    void save(TopLevelClassCacheDoc cacheDoc);

    void deleteById(String projectId);

    /** Number of cached entries. */
    long count();

    /** Remove all cached entries. */
    void deleteAll();
}
