package self.research.ontology.owlEditor.repository;

import static self.research.ontology.common.db.sql.Instants.toDb;

import java.time.Instant;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Atomic acquire/takeover/renew/release via a single conditional UPSERT — one
 * indexed statement, no read-then-write. {@link #tryAcquire} inserts the row if
 * absent; on conflict it takes the lease over only when the existing row has
 * expired ({@code WHERE expires_at < now}). {@code (xmax = 0)} is true for a
 * freshly-inserted row and false for an updated (taken-over) one, which is how
 * the caller tells acquired from took-over. A {@code DO UPDATE ... WHERE} that
 * matches nothing (lease live, held by another) RETURNS no row at all.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcProjectWriteLeaseRepository implements ProjectWriteLeaseRepository {

    private final JdbcTemplate jdbc;

    public JdbcProjectWriteLeaseRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public Acquisition tryAcquire(
            String projectId, String ownerToken, String holder, Instant now, Instant expiresAt) {
        // The comparison is strict, so a lease whose expires_at equals now still counts as held.
        // The WHERE does not check owner_token, so a caller re-acquiring its own live lease also
        // gets HELD.
        String sql = "insert into project_write_lease"
                + " (project_id, owner_token, holder, acquired_at, expires_at)"
                + " values (?, ?, ?, ?, ?)"
                + " on conflict (project_id) do update set"
                + " owner_token = excluded.owner_token, holder = excluded.holder,"
                + " acquired_at = excluded.acquired_at, expires_at = excluded.expires_at"
                + " where project_write_lease.expires_at < ?"
                + " returning (xmax = 0)";
        // now is bound twice: once as acquired_at and once in the takeover WHERE.
        List<Boolean> rows = jdbc.queryForList(sql, Boolean.class,
                projectId, ownerToken, holder, toDb(now), toDb(expiresAt), toDb(now));
        if (rows.isEmpty()) return Acquisition.HELD;
        return Boolean.TRUE.equals(rows.get(0)) ? Acquisition.ACQUIRED : Acquisition.TOOK_OVER;
    }

    @Override
    public boolean renew(String projectId, String ownerToken, Instant expiresAt) {
        // This matches on the token only, not on expiry. A holder whose lease lapsed but was not
        // yet taken over can still extend it. It returns false once another token has the row.
        return jdbc.update("update project_write_lease set expires_at = ?"
                + " where project_id = ? and owner_token = ?",
                toDb(expiresAt), projectId, ownerToken) > 0;
    }

    @Override
    public boolean release(String projectId, String ownerToken) {
        // Only the token holder's row is deleted; any other token gets false and leaves the lease
        // intact.
        return jdbc.update("delete from project_write_lease"
                + " where project_id = ? and owner_token = ?",
                projectId, ownerToken) > 0;
    }
}
