/*
 * Stores and reads draft pull requests in the draft_pull_request table through Spring's
 * JdbcTemplate, and is active when ontocode.db.impl is jdbc or unset. Writes go through one upsert
 * keyed on id, whose column order must match the argument order in save. Every read maps rows back
 * with the shared MAPPER. Project-scoped listings sort newest first by created_at, put rows
 * without a timestamp last and break ties by id, so their order is stable.
 */
package self.research.ontology.owlEditor.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.DraftPullRequest;

/**
 * Draft-mode pull requests over the {@code draft_pull_request} table.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcDraftPullRequestRepository implements DraftPullRequestRepository {

    /**
     * Appended to the project queries: rows with a null created_at sort after all dated rows, and
     * id desc orders rows that share a timestamp, so listings and the single pick below are
     * deterministic.
     */
    private static final String NEWEST_FIRST = " order by created_at desc nulls last, id desc";

    /**
     * This column list fixes the positional parameter order; save passes its twenty values in
     * exactly this sequence, so adding or moving a column means changing both places together.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("draft_pull_request").key("id")
            .columns("id", "project_id", "author_id", "author_username", "title", "description",
                    "status", "change_count", "submitted_change_ids", "snapshot_key",
                    "published_change_set_ids", "reverted_at", "reverted_by", "revert_reason",
                    "restored_at", "revert_started_at", "created_at", "reviewed_at", "reviewer_id",
                    "review_note")
            .build();

    /**
     * Fills a DraftPullRequest from every column. A null status stays null, but a status string
     * that is not an enum constant makes valueOf throw and fails the whole query.
     */
    private static final RowMapper<DraftPullRequest> MAPPER = (rs, rowNum) -> {
        DraftPullRequest pr = new DraftPullRequest();
        pr.setId(rs.getString("id"));
        pr.setProjectId(rs.getString("project_id"));
        pr.setAuthorId(rs.getString("author_id"));
        pr.setAuthorUsername(rs.getString("author_username"));
        pr.setTitle(rs.getString("title"));
        pr.setDescription(rs.getString("description"));
        String status = rs.getString("status");
        pr.setStatus(status == null ? null : DraftPullRequest.Status.valueOf(status));
        // JDBC getInt returns 0 for a SQL null, so a missing change_count reads as zero.
        pr.setChangeCount(rs.getInt("change_count"));
        pr.setSubmittedChangeIds(EditorSql.readList(rs, "submitted_change_ids"));
        pr.setSnapshotKey(rs.getString("snapshot_key"));
        pr.setPublishedChangeSetIds(EditorSql.readList(rs, "published_change_set_ids"));
        pr.setRevertedAt(Instants.read(rs, "reverted_at"));
        pr.setRevertedBy(rs.getString("reverted_by"));
        pr.setRevertReason(rs.getString("revert_reason"));
        pr.setRestoredAt(Instants.read(rs, "restored_at"));
        pr.setRevertStartedAt(Instants.read(rs, "revert_started_at"));
        pr.setCreatedAt(Instants.read(rs, "created_at"));
        pr.setReviewedAt(Instants.read(rs, "reviewed_at"));
        pr.setReviewerId(rs.getString("reviewer_id"));
        pr.setReviewNote(rs.getString("review_note"));
        return pr;
    };

    private final JdbcTemplate jdbc;

    public JdbcDraftPullRequestRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public DraftPullRequest save(DraftPullRequest pr) {
        // A null or blank id counts as a new pull request; the id is set on the passed object
        // itself, and that same object is returned, so the caller sees the new id.
        if (pr.getId() == null || pr.getId().isBlank()) {
            // Brand-new PR — mint an ObjectId.
            pr.setId(Ids.newObjectId());
        }
        // A null status is written as OPEN, but the in-memory object keeps null until it is loaded
        // again, so the returned instance and a fresh read can differ.
        EditorSql.update(jdbc, UPSERT.sql(),
                pr.getId(), pr.getProjectId(), pr.getAuthorId(), pr.getAuthorUsername(),
                pr.getTitle(), pr.getDescription(),
                pr.getStatus() == null ? DraftPullRequest.Status.OPEN.name() : pr.getStatus().name(),
                pr.getChangeCount(), pr.getSubmittedChangeIds(), pr.getSnapshotKey(),
                pr.getPublishedChangeSetIds(), Instants.toDb(pr.getRevertedAt()), pr.getRevertedBy(),
                pr.getRevertReason(), Instants.toDb(pr.getRestoredAt()),
                Instants.toDb(pr.getRevertStartedAt()), Instants.toDb(pr.getCreatedAt()),
                Instants.toDb(pr.getReviewedAt()), pr.getReviewerId(), pr.getReviewNote());
        return pr;
    }

    @Override
    public Optional<DraftPullRequest> findById(String id) {
        // The rows matched by id are handed to EditorSql.first to produce the Optional result.
        return EditorSql.first(jdbc.query(
                "select * from draft_pull_request where id = ?", MAPPER, id));
    }

    @Override
    public List<DraftPullRequest> findAll() {
        // Ordered by id so the full listing comes back in a stable order.
        return jdbc.query("select * from draft_pull_request order by id", MAPPER);
    }

    @Override
    public void deleteById(String id) {
        // An id with no matching row deletes nothing and raises no error.
        jdbc.update("delete from draft_pull_request where id = ?", id);
    }

    @Override
    public List<DraftPullRequest> findByProjectIdOrderByCreatedAtDesc(String projectId) {
        return jdbc.query(
                "select * from draft_pull_request where project_id = ?" + NEWEST_FIRST, MAPPER, projectId);
    }

    @Override
    public List<DraftPullRequest> findByProjectIdAndStatusOrderByCreatedAtDesc(String projectId,
                                                                               DraftPullRequest.Status status) {
        // status.name() matches the enum name that save writes; a null status throws
        // NullPointerException here before any query runs.
        return jdbc.query(
                "select * from draft_pull_request where project_id = ? and status = ?" + NEWEST_FIRST,
                MAPPER, projectId, status.name());
    }

    @Override
    public Optional<DraftPullRequest> findByProjectIdAndAuthorIdAndStatus(String projectId, String authorId,
                                                                          DraftPullRequest.Status status) {
        // If several rows match, NEWEST_FIRST with limit 1 keeps only the newest; for example, two
        // OPEN drafts by one author yield the one created later.
        return EditorSql.first(jdbc.query(
                "select * from draft_pull_request where project_id = ? and author_id = ? and status = ?"
                        + NEWEST_FIRST + " limit 1",
                MAPPER, projectId, authorId, status.name()));
    }

    @Override
    public long countByProjectIdAndStatus(String projectId, DraftPullRequest.Status status) {
        // count(*) always returns exactly one row; the null check only guards the unboxing of the
        // Long.
        Long count = jdbc.queryForObject(
                "select count(*) from draft_pull_request where project_id = ? and status = ?",
                Long.class, projectId, status.name());
        return count == null ? 0L : count;
    }
}
