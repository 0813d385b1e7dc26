/*
 * Stores assistant sessions in the assistant_session table and enforces per-session and per-user
 * limits through conditional SQL. The document's expiresAt is written to deadline_at, while the
 * expires_at column holds that deadline plus PURGE_GRACE and drives the LIVE read filter; read
 * maps deadline_at back to expiresAt. The counting and consuming methods work on deadline_at and
 * status, so quota checks and decrements happen atomically in the database rather than through
 * save.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.AssistantSessionDocument;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcAssistantSessionRepository implements AssistantSessionRepository {

    /**
     * How long an expired session row survives before purging. Until then the
     * expired row stays findable.
     */
    public static final Duration PURGE_GRACE = Duration.ofHours(24);

    /**
     * save passes its arguments in this order, with the document's expiresAt in the deadline_at
     * slot and the computed purge time in the expires_at slot.
     */
    private static final String[] COLUMN_LIST = {
            "id", "project_id", "user_email", "document_path", "action_type", "action_context", "provider",
            "model", "draft", "draft_user_id", "pinned_revision", "status", "retrieval_attempts_remaining",
            "token_budget_remaining", "deadline_at", "created_at", "updated_at", "expires_at"};
    private static final String COLUMNS = String.join(", ", COLUMN_LIST);

    private static final SqlUpsert UPSERT = SqlUpsert.into("assistant_session")
            .key("id")
            .columns(COLUMN_LIST)
            .build();

    /**
     * Rows past their purge time are filtered out at read time.
     */
    private static final String LIVE = " and (expires_at is null or expires_at > now())";

    private static final RowMapper<AssistantSessionDocument> MAPPER = (rs, i) -> read(rs);

    private final JdbcTemplate jdbc;

    public JdbcAssistantSessionRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public AssistantSessionDocument save(AssistantSessionDocument s) {
        if (s.getId() == null || s.getId().isBlank()) {
            s.setId(Ids.newObjectId());
        }
        // A session due at time T gets expires_at T plus 24 hours, so findById still returns it
        // for a day after its deadline. A null deadline leaves both columns null, and the row
        // never drops out of reads.
        Instant purgeAt = s.getExpiresAt() == null ? null : s.getExpiresAt().plus(PURGE_GRACE);
        EditorSql.update(jdbc, UPSERT.sql(),
                s.getId(), s.getProjectId(), s.getUserEmail(), s.getDocumentPath(), s.getActionType(),
                s.getActionContext(), s.getProvider(), s.getModel(), s.isDraft(), s.getDraftUserId(),
                s.getPinnedRevision(), s.getStatus() == null ? null : s.getStatus().name(),
                s.getRetrievalAttemptsRemaining(), s.getTokenBudgetRemaining(), Instants.toDb(s.getExpiresAt()),
                Instants.toDb(s.getCreatedAt()), Instants.toDb(s.getUpdatedAt()), Instants.toDb(purgeAt));
        return s;
    }

    @Override
    public Optional<AssistantSessionDocument> findById(String id) {
        return EditorSql.first(EditorSql.query(jdbc, select("id = ?" + LIVE), MAPPER, id));
    }

    @Override
    public Optional<AssistantSessionDocument> findByIdAndUserEmail(String id, String userEmail) {
        return EditorSql.first(EditorSql.query(jdbc, select("id = ? and user_email = ?" + LIVE), MAPPER,
                id, userEmail));
    }

    @Override
    public long countActive(String userEmail, Instant now) {
        // Counts sessions that are ACTIVE and whose deadline is still ahead of now; an ACTIVE row
        // past its deadline is not counted even if its status was never changed. The null check
        // guards the boxed result.
        Long n = jdbc.queryForObject(
                "select count(*) from assistant_session where user_email = ? and status = 'ACTIVE' and deadline_at > ?",
                Long.class, userEmail, Instants.toDb(now));
        return n == null ? 0L : n;
    }

    @Override
    public Optional<Instant> soonestActiveDeadline(String userEmail, Instant now) {
        // min always yields exactly one row, NULL when no session matches, so queryForObject does
        // not fail on an empty match.
        Instant soonest = jdbc.queryForObject(
                "select min(deadline_at) from assistant_session where user_email = ? and status = 'ACTIVE'"
                        + " and deadline_at > ?",
                (rs, i) -> Instants.fromDb(rs.getObject(1, OffsetDateTime.class)), userEmail, Instants.toDb(now));
        return Optional.ofNullable(soonest);
    }

    @Override
    public boolean tryConsumeRetrievalAttempt(String id, Instant now) {
        // The check and the decrement happen in one statement, so two concurrent calls cannot both
        // spend the last attempt. With one attempt left, the first call drops it to 0 and returns
        // true, and the second matches no row and returns false. An inactive session or unknown id
        // also returns false.
        return EditorSql.update(jdbc, "update assistant_session set"
                        + " retrieval_attempts_remaining = retrieval_attempts_remaining - 1, updated_at = ?"
                        + " where id = ? and status = 'ACTIVE' and retrieval_attempts_remaining > 0",
                Instants.toDb(now), id) > 0;
    }

    @Override
    public boolean tryConsumeTokenBudget(String id, int tokens, Instant now) {
        // The budget may reach exactly zero: with 100 remaining, a request for 100 succeeds and
        // leaves 0, while one for 101 changes nothing and returns false.
        return EditorSql.update(jdbc, "update assistant_session set"
                        + " token_budget_remaining = token_budget_remaining - ?, updated_at = ?"
                        + " where id = ? and status = 'ACTIVE' and token_budget_remaining >= ?",
                tokens, Instants.toDb(now), id, tokens) > 0;
    }

    @Override
    public void updateStatus(String id, AssistantSessionDocument.AssistantSessionStatus status, Instant now) {
        // Unconditional, unlike the consume methods: it changes the row whatever its current
        // status or expiry, and status must be non-null.
        EditorSql.update(jdbc, "update assistant_session set status = ?, updated_at = ? where id = ?",
                status.name(), Instants.toDb(now), id);
    }

    private static String select(String where) {
        return "select " + COLUMNS + " from assistant_session where " + where;
    }

    /**
     * The stored deadline_at becomes the document's expiresAt; the purge-time expires_at column is
     * not read back, so save recomputes it on every write.
     */
    private static AssistantSessionDocument read(ResultSet rs) throws SQLException {
        String status = rs.getString("status");
        return AssistantSessionDocument.builder()
                .id(rs.getString("id"))
                .projectId(rs.getString("project_id"))
                .userEmail(rs.getString("user_email"))
                .documentPath(rs.getString("document_path"))
                .actionType(rs.getString("action_type"))
                .actionContext(rs.getString("action_context"))
                .provider(rs.getString("provider"))
                .model(rs.getString("model"))
                .draft(rs.getBoolean("draft"))
                .draftUserId(rs.getString("draft_user_id"))
                .pinnedRevision(EditorSql.readLong(rs, "pinned_revision"))
                .status(status == null ? null
                        : AssistantSessionDocument.AssistantSessionStatus.valueOf(status))
                .retrievalAttemptsRemaining(EditorSql.readInt(rs, "retrieval_attempts_remaining"))
                .tokenBudgetRemaining(EditorSql.readInt(rs, "token_budget_remaining"))
                .expiresAt(Instants.read(rs, "deadline_at"))
                .createdAt(Instants.read(rs, "created_at"))
                .updatedAt(Instants.read(rs, "updated_at"))
                .build();
    }
}
