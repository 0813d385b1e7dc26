package self.research.ontology.owlEditor.repository;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;

import self.research.ontology.owlEditor.model.HistoryChange;

/**
 * Storage for history-change rows, keyed by project, change set, PR, edit id and record. Rows move
 * between draft, published, discarded, reverted and rollback states, and the bulk methods return
 * how many rows they changed.
 */
public interface HistoryChangeRepository {
    HistoryChange save(HistoryChange change);

    /**
     * Persists the rows in one call and returns them.
     */
    List<HistoryChange> saveAll(List<HistoryChange> changes);

    Optional<HistoryChange> findById(String id);

    /**
     * Removes every row of the project, drafts and published alike.
     */
    void deleteByProjectId(String projectId);

    /**
     * All rows of the project, newest first, unpaged.
     */
    List<HistoryChange> findByProjectIdOrderByTimestampDesc(String projectId);

    /**
     * Rows of one change set within the project, newest first.
     */
    List<HistoryChange> findByProjectIdAndChangeSetIdOrderByTimestampDesc(String projectId, String changeSetId);

    /**
     * The status is matched as a plain string.
     */
    List<HistoryChange> findByProjectIdAndStatusOrderByTimestampDesc(String projectId, String status);

    /**
     * Lookup by edit id alone, not scoped to a project. existsByProjectIdAndEditId is the
     * project-scoped check.
     */
    Optional<HistoryChange> findByEditId(String editId);

    /**
     * Rows recorded by one import in the project.
     */
    List<HistoryChange> findByProjectIdAndImportId(String projectId, String importId);

    /**
     * Marks the draft entries of one entity of the project as shared.
     *
     * @return the number of entries shared
     */
    long markDraftEntriesShared(String projectId, String entityIri);

    /** Whether an entry with this editId has already been recorded for the project. */
    boolean existsByProjectIdAndEditId(String projectId, String editId);

    /**
     * Draft or non-draft rows of several users, newest first, limited to the requested page.
     */
    List<HistoryChange> findByProjectIdAndDraftAndUserIdInOrderByTimestampDesc(
            String projectId, boolean draft, Collection<String> userIds, Pageable pageable);

    /**
     * History of one entity IRI within the project, newest first, one page at a time.
     */
    List<HistoryChange> findByProjectIdAndEntityIRIOrderByTimestampDesc(String projectId, String entityIRI, Pageable pageable);

    /**
     * One page of the project's rows; any order comes from the Pageable's sort.
     */
    List<HistoryChange> findByProjectId(String projectId, Pageable pageable);

    /**
     * Rows whose published PR id equals prId.
     */
    List<HistoryChange> findByProjectIdAndPublishedPrId(String projectId, String prId);

    /**
     * Either the drafts or the non-drafts of the project, newest first, paged.
     */
    List<HistoryChange> findByProjectIdAndDraftOrderByTimestampDesc(String projectId, boolean draft, Pageable pageable);

    /** Every draft row of one user in the project. */
    List<HistoryChange> findDraftRowsOfUser(String projectId, String userId);

    /**
     * Marks the user's draft rows as published.
     *
     * @return the number of rows flipped
     */
    long markDraftsPublished(String projectId, String userId);

    /** Rows that carry one of the given change-set ids but are not published yet. */
    long countUnpublishedRowsOfChangeSets(String projectId, Collection<String> changeSetIds);

    /**
     * Stamps {@code prId} onto every not-yet-published row that carries one of
     * the given change-set ids.
     *
     * @return the number of rows tagged
     */
    long tagRowsOfChangeSets(String projectId, Collection<String> changeSetIds, String prId);

    /**
     * Counts the user's rows in the time range that are not linked to a PR yet, leaving out the
     * excluded operation types.
     */
    long countUnlinkedRows(String projectId, String userId, LocalDateTime createdFrom, LocalDateTime createdTo, Collection<String> excludedOperationTypes);

    /**
     * Stamps {@code prId} onto the rows countUnlinkedRows counts.
     *
     * @return the number of rows tagged
     */
    long tagUnlinkedRows(String projectId, String userId, LocalDateTime createdFrom, LocalDateTime createdTo, Collection<String> excludedOperationTypes, String prId);

    /** Reads the oldest row of the entity with that operation type; empty when missing. */
    Optional<HistoryChange> findRecord(String projectId, String entityIri, String operationType);

    /** Existence check for such a row. */
    boolean existsRecord(String projectId, String entityIri, String operationType);

    /**
     * Marks the rows stamped with the given PR as reverted.
     *
     * @return the number of rows marked reverted
     */
    long markPrRowsReverted(String projectId, String publishedPrId);

    /**
     * Counterpart of {@link #markPrRowsReverted}.
     *
     * @return the number of rows restored
     */
    long markPrRowsRestored(String projectId, String publishedPrId);

    /**
     * Sets the reverted flag of the entity's rows with that operation type from {@code from} to
     * {@code to}.
     *
     * @return the number of rows affected
     */
    long setRevertedOfRecord(String projectId, String entityIri, String operationType, boolean from, boolean to);

    /** Stamps the PR id onto the rollback rows that revert one of the given change sets. */
    long tagRollbackRowsOfChangeSets(String projectId, Collection<String> changeSetIds, String prId);

    /** Reads the rollback rows of a PR. */
    List<HistoryChange> findRollbackRowsOfPr(String projectId, String prId);

    /**
     * Marks the rows of the given change sets as published.
     *
     * @return the number of rows finalised
     */
    long markChangeSetsPublished(String projectId, Collection<String> changeSetIds);

    /** The change-set ids that currently hold live drafts of the user. */
    List<String> findLiveDraftChangeSetIds(String projectId, String userId);

    /**
     * Discards the user's not-yet-published draft rows, except those of the change sets to keep.
     * A null or blank user discards the drafts of every user of the project.
     *
     * @return the number of rows discarded
     */
    long markDraftsDiscarded(String projectId, String userId, Collection<String> keepChangeSetIds);

    /** Sets/clears reverted and the reverting audit id on one row. */
    void setEntryReverted(String entryId, boolean reverted, String auditId);

    /** Sets/clears reverted and the reverting audit id on sub-changes of one row. */
    void setSubChangesReverted(String entryId, Collection<String> subChangeIds,
                               boolean reverted, String auditId);

    /** Backfill of {@code subChangeId} on rows lacking one. */
    int backfillSubChangeIds();

    /** Live drafts per (projectId, userId) with their row counts. */
    List<DraftGroup> countLiveDraftGroups();

    /** Usernames that appear under several user ids. */
    List<SameNameGroup> findNamesUnderSeveralUserIds();

    /**
     * Stamps an operation group onto rows.
     *
     * @return the number of rows tagged
     */
    long tagOperationGroup(String projectId, String userId, LocalDateTime since, String operationGroupId);

    /** Open rows of one operation group. */
    List<HistoryChange> findOpenByOperationGroupId(String operationGroupId);

    /** Refuses exact undo of the row and of the rows its edit covers, giving the reason. */
    void blockExact(String id, String editId, String projectId, String reason);

    void setExactCovers(String projectId, String editId, int exactCovers);

    /** Live drafts per (projectId, userId) with their row count. */
    record DraftGroup(String projectId, String userId, long rows) {}

    /** A username under several user ids. */
    record SameNameGroup(String projectId, String username, List<String> userIds) {}
}
