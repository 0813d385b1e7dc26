/*
 * Keeps one idempotency record per request id in the assistant_idempotency table, and a condition
 * in the SQL guards every change, so races between concurrent requests are settled in the
 * database. A record is created with tryInsert; when that returns false the row already exists and
 * can be read with find or reclaimed with tryTakeOver. The owner token written by the insert or
 * takeover is what later complete and abandon calls must present, and both act only while the row
 * is still IN_FLIGHT.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.owlEditor.document.AssistantIdempotencyRecordDocument;
import self.research.ontology.owlEditor.service.AssistantIdempotencyStore;

/**
 * Postgres idempotency store. Every write is conditional:
 *
 * <ul>
 *   <li>{@link #tryTakeOver} reclaims an EXPIRED or a STALE IN_FLIGHT record.</li>
 *   <li>{@link #complete} and {@link #abandon} are scoped to the taker's owner
 *       token and to the IN_FLIGHT state, so a request whose record was taken
 *       over can neither publish its answer over the new owner's outcome nor
 *       delete the new owner's row. {@link #complete} logs a lost race.</li>
 *   <li>{@link #tryInsert} never replaces an existing row with the same id.</li>
 * </ul>
 */
@Slf4j
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcAssistantIdempotencyStore implements AssistantIdempotencyStore {

    /**
     * Column order shared by the insert and read; values builds its array in exactly this order,
     * matching the thirteen placeholders.
     */
    private static final String COLUMNS = "id, actor, method, path, body_hash, state, owner_token,"
            + " response_status, response_content_type, response_body, created_at, updated_at, expires_at";

    private static final RowMapper<AssistantIdempotencyRecordDocument> MAPPER = (rs, i) -> read(rs);

    private final JdbcTemplate jdbc;

    public JdbcAssistantIdempotencyStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public boolean tryInsert(AssistantIdempotencyRecordDocument r) {
        // Returns true only when a new row was inserted; a duplicate id leaves the existing row
        // untouched and yields false.
        return EditorSql.update(jdbc,
                "insert into assistant_idempotency (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                        + " on conflict (id) do nothing", values(r)) > 0;
    }

    @Override
    public Optional<AssistantIdempotencyRecordDocument> find(String id) {
        // Unlike tryTakeOver, this lookup returns the row whatever its state or expiry.
        return EditorSql.first(EditorSql.query(jdbc,
                "select " + COLUMNS + " from assistant_idempotency where id = ?", MAPPER, id));
    }

    @Override
    public boolean tryTakeOver(String id, Instant staleInFlightBefore, Instant now, AssistantIdempotencyRecordDocument r) {
        // Overwrites every column except id, including owner_token, so the previous owner's
        // complete and abandon stop matching. The row qualifies when it has expired, or when it is
        // IN_FLIGHT and was last updated before staleInFlightBefore. With that cutoff at now minus
        // five minutes, an in-flight row untouched for ten minutes is taken, while a COMPLETED row
        // that has not expired is not.
        return EditorSql.update(jdbc,
                "update assistant_idempotency set actor = ?, method = ?, path = ?, body_hash = ?, state = ?,"
                        + " owner_token = ?, response_status = ?, response_content_type = ?, response_body = ?,"
                        + " created_at = ?, updated_at = ?, expires_at = ? where id = ? and (expires_at < ?"
                        + " or (state = 'IN_FLIGHT' and updated_at < ?))",
                r.getActor(), r.getMethod(), r.getPath(), r.getBodyHash(), name(r.getState()),
                r.getOwnerToken(), r.getResponseStatus(), r.getResponseContentType(), r.getResponseBody(),
                Instants.toDb(r.getCreatedAt()), Instants.toDb(r.getUpdatedAt()), Instants.toDb(r.getExpiresAt()),
                id, Instants.toDb(now), Instants.toDb(staleInFlightBefore)) > 0;
    }

    @Override
    public boolean complete(String id, String ownerToken, int status, String contentType, String body, Instant now) {
        // Fails, and logs, when the id is gone, the token differs or the row is no longer
        // IN_FLIGHT. Only state, the response fields and updated_at change, so the original expiry
        // is kept.
        boolean stored = EditorSql.update(jdbc,
                "update assistant_idempotency set state = 'COMPLETED', response_status = ?,"
                        + " response_content_type = ?, response_body = ?, updated_at = ?"
                        + " where id = ? and owner_token = ? and state = 'IN_FLIGHT'",
                status, contentType, body, Instants.toDb(now), id, ownerToken) > 0;
        if (!stored) {
            log.warn("[AssistantIdempotency] Record {} was taken over before its response could be stored", id);
        }
        return stored;
    }

    @Override
    public void abandon(String id, String ownerToken) {
        // Deletes only the caller's own in-flight row, so a completed answer or a row taken over
        // by another owner survives; nothing reports whether a row was removed.
        EditorSql.update(jdbc,
                "delete from assistant_idempotency where id = ? and owner_token = ? and state = 'IN_FLIGHT'",
                id, ownerToken);
    }

    /**
     * Keeps a null state null in SQL instead of failing on name().
     */
    private static String name(AssistantIdempotencyRecordDocument.State s) {
        return s == null ? null : s.name();
    }

    private static Object[] values(AssistantIdempotencyRecordDocument r) {
        return new Object[]{r.getId(), r.getActor(), r.getMethod(), r.getPath(), r.getBodyHash(),
                name(r.getState()), r.getOwnerToken(), r.getResponseStatus(), r.getResponseContentType(),
                r.getResponseBody(), Instants.toDb(r.getCreatedAt()), Instants.toDb(r.getUpdatedAt()),
                Instants.toDb(r.getExpiresAt())};
    }

    private static AssistantIdempotencyRecordDocument read(ResultSet rs) throws SQLException {
        String state = rs.getString("state");
        return AssistantIdempotencyRecordDocument.builder()
                .id(rs.getString("id"))
                .actor(rs.getString("actor"))
                .method(rs.getString("method"))
                .path(rs.getString("path"))
                .bodyHash(rs.getString("body_hash"))
                .state(state == null ? null : AssistantIdempotencyRecordDocument.State.valueOf(state))
                .ownerToken(rs.getString("owner_token"))
                .responseStatus(EditorSql.readInt(rs, "response_status"))
                .responseContentType(rs.getString("response_content_type"))
                .responseBody(rs.getString("response_body"))
                .createdAt(Instants.read(rs, "created_at"))
                .updatedAt(Instants.read(rs, "updated_at"))
                .expiresAt(Instants.read(rs, "expires_at"))
                .build();
    }

}
