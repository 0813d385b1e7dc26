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
     * Marks the draft entries of the project as shared.
     *
     * @return the number of entries shared
     */
    long markDraftEntriesShared(String projectId, String userId);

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

    /** Counts the user's rows in the time range that are not linked to a PR yet. */
    long countUnlinkedRows(String projectId, String userId, LocalDateTime createdFrom, LocalDateTime createdTo, Collection<String> applyScopeIds);

    /**
     * Stamps {@code prId} onto the user's not-yet-linked rows in the time range.
     *
     * @return the number of rows tagged
     */
    long tagUnlinkedRows(String projectId, String userId, LocalDateTime createdFrom, LocalDateTime createdTo, Collection<String> applyScopeIds, String prId);

    /** Reads one record row; empty when missing. */
    Optional<HistoryChange> findRecord(String recordId, String projectId, String editId);

    /** Existence check for one record row. */
    boolean existsRecord(String recordId, String projectId, String editId);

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
     * Sets the reverted flag of one record.
     *
     * @return the number of rows affected
     */
    long setRevertedOfRecord(String projectId, String recordId, String editId, boolean reverted, boolean undoForward);

    /** Stamps a rollback tag onto rows carrying one of the given change-set ids. */
    long tagRollbackRowsOfChangeSets(String projectId, Collection<String> changeSetIds, String rollbackTag);

    /** Reads the rollback rows of a PR. */
    List<HistoryChange> findRollbackRowsOfPr(String projectId, String rollbackTag);

    /**
     * Marks the rows of the given change sets as published.
     *
     * @return the number of rows finalised
     */
    long markChangeSetsPublished(String projectId, Collection<String> changeSetIds);

    /** The change-set ids that currently hold live drafts of the user. */
    List<String> findLiveDraftChangeSetIds(String projectId, String userId);

    /**
     * Discards the not-yet-published draft rows of the listed groups.
     *
     * @return the number of rows discarded
     */
    long markDraftsDiscarded(String projectId, String requesterId, Collection<String> groupIds);

    /** Sets/clears reverted/revertedBy on one row. */
    void setEntryReverted(String entryId, boolean reverted, String revertedBy);

    /** Sets/clears reverted/revertedBy on a batch of sub-change rows. */
    void setSubChangesReverted(String entryId, Collection<String> subChangeIds,
                               boolean reverted, String revertedBy);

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
    long tagOperationGroup(String projectId, String operationGroupId, LocalDateTime timestamp, String reverted);

    /** Open rows of one operation group. */
    List<HistoryChange> findOpenByOperationGroupId(String operationGroupId);

    void blockExact(String projectId, String importId, String operationGroupId, String reason);

    void setExactCovers(String projectId, String operationGroupId, int exactCovers);

    /** Live drafts per (projectId, userId) with their row count. */
    record DraftGroup(String projectId, String userId, long rows) {}

    /** A username under several user ids. */
    record SameNameGroup(String projectId, String username, List<String> userIds) {}
}
