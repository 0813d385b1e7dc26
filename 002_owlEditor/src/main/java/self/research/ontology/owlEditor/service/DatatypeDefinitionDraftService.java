/*
 * Keeps datatype definitions as shared rows plus per-user draft rows, and mirrors each create,
 * update and delete into the ontology through the mutation service before the store is written. A
 * user sees the shared rows together with their own drafts. Editing or deleting a shared row
 * leaves it untouched and saves an override draft that points at it through replacesId. promote()
 * folds one user's drafts into the shared rows and discard() drops them. Each edit returns a
 * Change holding copies of the row before and after.
 */
package self.research.ontology.owlEditor.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;
import self.research.ontology.owlEditor.repository.DatatypeDefinitionRepository;

/**
 * Draft semantics for datatype definitions. An update is mirrored into the
 * ontology twice: a delete drops the definition and an add writes the new one.
 */
@Service
public class DatatypeDefinitionDraftService implements DraftDocumentSupport {

    private final DatatypeDefinitionRepository repository;
    private final OntologyMutationService mutationService;

    public DatatypeDefinitionDraftService(DatatypeDefinitionRepository repository,
                                          @Lazy OntologyMutationService mutationService) {
        this.repository = repository;
        this.mutationService = mutationService;
    }

    /**
     * Shared rows are those whose draft flag is not true, newest first. The user's own drafts are
     * fetched apart and merged with them by DatatypeDefinitionDrafts.visible.
     */
    public List<DatatypeDefinitionEntity> list(String projectId, String datatypeIri, String userId) {
        List<DatatypeDefinitionEntity> shared =
                repository.findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(projectId, datatypeIri, true);
        List<DatatypeDefinitionEntity> mine =
                repository.findByProjectIdAndDatatypeIriAndOwnerUserIdAndDraftTrue(projectId, datatypeIri, userId);
        return DatatypeDefinitionDrafts.visible(shared, mine);
    }

    /**
     * A row is visible when it is in the project, is shared or is a draft owned by this user, and
     * is not marked deleted. Another user's draft and any deleted row give empty, so update and
     * delete then apply nothing.
     */
    public Optional<DatatypeDefinitionEntity> findVisible(String projectId, String userId, String id) {
        return repository.findByIdAndProjectId(id, projectId)
                .filter(row -> !row.isDraft() || row.isOwnedBy(userId))
                .filter(row -> !row.isDeleted());
    }

    public Change create(String projectId, String userId, String datatypeIri, String expression, String definitionType) {
        // The ontology add runs first. If it throws, no row is saved.
        mutationService.applyDraft(projectId, userId, List.of(addOp(datatypeIri, expression)));
        DatatypeDefinitionEntity row = newRow(projectId, userId, datatypeIri, expression, definitionType);
        return new Change(null, repository.save(row));
    }

    /**
     * Edits a visible definition. The replacement is a delete followed by an
     * add in the ontology, and the pair is applied even when the expression is
     * unchanged.
     */
    public Optional<Change> update(String projectId, String userId, String id, String expression, String definitionType) {
        return findVisible(projectId, userId, id).map(row -> {
            // A null or blank argument keeps the stored value. For example, expression "  " with
            // type "X" keeps the old expression and sets the type to X.
            String nextExpression = isBlank(expression) ? row.getExpression() : expression;
            String nextType = isBlank(definitionType) ? row.getDefinitionType() : definitionType;
            // The IRI always comes from the stored row, since an update never changes it.
            mutationService.applyDraft(projectId, userId, List.of(deleteOp(row.getDatatypeIri())));
            mutationService.applyDraft(projectId, userId, List.of(addOp(row.getDatatypeIri(), nextExpression)));
            if (row.isOwnedBy(userId)) {
                // The copy is taken before the setters, so the Change holds the old values.
                DatatypeDefinitionEntity before = row.copy();
                row.setExpression(nextExpression);
                row.setDefinitionType(nextType);
                row.setUpdatedAt(new Date());
                return new Change(before, repository.save(row));
            }
            // The shared row is left as it is. The override carries the edit, points back at the
            // row and keeps its creation time.
            DatatypeDefinitionEntity override = newRow(projectId, userId, row.getDatatypeIri(), nextExpression, nextType);
            override.setReplacesId(row.getId());
            override.setCreatedAt(row.getCreatedAt());
            return new Change(null, repository.save(override));
        });
    }

    public Optional<Change> delete(String projectId, String userId, String id) {
        return findVisible(projectId, userId, id).map(row -> {
            // The ontology delete is applied whatever kind of row is removed from the store below.
            mutationService.applyDraft(projectId, userId, List.of(deleteOp(row.getDatatypeIri())));
            // An own row that replaces nothing is removed outright. An own override
            // is marked deleted, and a shared row gets a deleting override, so the
            // next promote() removes both rows from the store.
            if (row.isOwnedBy(userId) && row.getReplacesId() == null) {
                repository.delete(row);
                // The copy is made from the in-memory row after the delete, and a null after marks
                // that the row is gone.
                return new Change(row.copy(), null);
            }
            if (row.isOwnedBy(userId)) {
                DatatypeDefinitionEntity before = row.copy();
                row.setDeleted(true);
                row.setUpdatedAt(new Date());
                return new Change(before, repository.save(row));
            }
            // The tombstone repeats the shared row's values and is marked deleted.
            DatatypeDefinitionEntity tombstone = newRow(projectId, userId, row.getDatatypeIri(), row.getExpression(), row.getDefinitionType());
            tombstone.setReplacesId(row.getId());
            tombstone.setDeleted(true);
            return new Change(null, repository.save(tombstone));
        });
    }

    @Override
    public void promote(String projectId, String userId) {
        for (DatatypeDefinitionEntity row : repository.findByProjectIdAndOwnerUserIdAndDraftTrue(projectId, userId)) {
            // A replacesId whose shared row no longer exists gives empty, and the draft is then
            // treated as a new row.
            Optional<DatatypeDefinitionEntity> shared = row.getReplacesId() == null
                    ? Optional.empty() : repository.findByIdAndProjectId(row.getReplacesId(), projectId);
            if (row.isDeleted()) {
                // A deleted override removes its shared row, if still present, and then itself. An
                // own deleted row with no target only removes itself.
                shared.ifPresent(repository::delete);
                repository.delete(row);
                continue;
            }
            if (shared.isPresent()) {
                // The override's values are copied onto the shared row, which keeps its own id,
                // and the override is dropped.
                DatatypeDefinitionEntity target = shared.get();
                target.setExpression(row.getExpression());
                target.setDefinitionType(row.getDefinitionType());
                target.setUpdatedAt(new Date());
                repository.save(target);
                repository.delete(row);
                continue;
            }
            // A draft with no shared target becomes a shared row by clearing its draft flag, owner
            // and link.
            row.setDraft(false);
            row.setOwnerUserId(null);
            row.setReplacesId(null);
            repository.save(row);
        }
    }

    @Override
    public void discard(String projectId, String userId) {
        // Only the draft rows are removed here. No ontology operation is issued.
        repository.deleteAll(repository.findByProjectIdAndOwnerUserIdAndDraftTrue(projectId, userId));
    }

    /**
     * Builds a draft row owned by userId, with its created and updated times set to now.
     */
    private static DatatypeDefinitionEntity newRow(String projectId, String userId, String datatypeIri, String expression, String definitionType) {
        DatatypeDefinitionEntity row = new DatatypeDefinitionEntity();
        row.setProjectId(projectId);
        row.setDatatypeIri(datatypeIri);
        row.setExpression(expression);
        row.setDefinitionType(definitionType);
        row.setCreatedAt(new Date());
        row.setUpdatedAt(new Date());
        row.setDraft(true);
        row.setOwnerUserId(userId);
        return row;
    }

    /**
     * Only the operation name, the IRI and the expression are set. Every other argument is null.
     */
    private static OntologyMutationService.MutationOp addOp(String datatypeIri, String expression) {
        return new OntologyMutationService.MutationOp("addDatatypeDefinition", datatypeIri, null, null, null, expression,
                null, null, null, null, null, null, null, null, null);
    }

    private static OntologyMutationService.MutationOp deleteOp(String datatypeIri) {
        return new OntologyMutationService.MutationOp("deleteDatatypeDefinition", datatypeIri, null, null, null, null,
                null, null, null, null, null, null, null, null, null);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * before is null for a newly saved row, and after is null for a row removed outright.
     */
    public record Change(DatatypeDefinitionEntity before, DatatypeDefinitionEntity after) {}
}
