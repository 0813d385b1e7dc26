package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.document.ClassDetailDocument;

/**
 * Storage for class details, keyed by project + class IRI. The
 * {@code *IfAbsent} writes never overwrite a stored document.
 */
public interface ClassDetailRepository {

    /**
     * Empty when the project holds no detail for this class IRI. The (projectId, classIri) pair is
     * the key that save overwrites and saveIfAbsent checks.
     */
    Optional<ClassDetailDocument> findByProjectIdAndClassIri(String projectId, String classIri);

    /** Persists the detail, overwriting any stored document with the same key. */
    void save(ClassDetailDocument detail);

    /** Persists the detail only when no document exists yet; returns whether it was stored. */
    boolean saveIfAbsent(ClassDetailDocument detail);

    /**
     * Batch counterpart of {@link #saveIfAbsent}: stores every detail that has no
     * document yet, in one call, and reports how many were actually written.
     *
     * @return the number of details that were stored
     */
    int saveAllIfAbsent(List<ClassDetailDocument> details);

    /** Removes the details of the named classes. */
    void deleteByProjectIdAndClassIriIn(String projectId, List<String> classIris);

    /** Removes all details of the project. */
    void deleteByProjectId(String projectId);
}
