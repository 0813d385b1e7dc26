/*
 * Contract for project-scoped datatype definitions that separates published rows from per-owner
 * drafts by a draft flag, with lookups by id, project and datatype IRI, plus saves and deletes.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;

public interface DatatypeDefinitionRepository {

    /**
     * Rows of one datatype IRI whose draft flag differs from the argument, newest creation time
     * first, so passing true yields only the non-draft definitions.
     */
    List<DatatypeDefinitionEntity> findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(
            String projectId, String datatypeIri, boolean draft);

    // Drafts are scoped to their owner.
    List<DatatypeDefinitionEntity> findByProjectIdAndDatatypeIriAndOwnerUserIdAndDraftTrue(
            String projectId, String datatypeIri, String ownerUserId);

    List<DatatypeDefinitionEntity> findByProjectIdAndOwnerUserIdAndDraftTrue(
            String projectId, String ownerUserId);

    Optional<DatatypeDefinitionEntity> findByIdAndProjectId(String id, String projectId);

    Optional<DatatypeDefinitionEntity> findById(String id);

    DatatypeDefinitionEntity save(DatatypeDefinitionEntity entity);

    void delete(DatatypeDefinitionEntity entity);

    void deleteById(String id);

    /** Bulk delete. */
    void deleteAll(Iterable<? extends DatatypeDefinitionEntity> entities);
}
