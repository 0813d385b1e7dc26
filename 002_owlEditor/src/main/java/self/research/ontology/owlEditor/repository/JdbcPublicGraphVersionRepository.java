package self.research.ontology.owlEditor.repository;

import static self.research.ontology.common.db.sql.Instants.toDb;

import java.time.Instant;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Atomic cross-replica version counter. One upsert row per project,
 * incremented in a single statement so concurrent writers never lose a bump.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcPublicGraphVersionRepository implements PublicGraphVersionRepository {

    private final JdbcTemplate jdbc;

    public JdbcPublicGraphVersionRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public long increment(String projectId, Instant now) {
        // INSERT .. ON CONFLICT DO UPDATE .. RETURNING: one atomic, indexed statement.
        // version starts at 1 on a fresh row, so the first increment returns 1.
        String sql = "insert into project_public_graph_version (project_id, version, updated_at)"
                + " values (?, 1, ?)"
                + " on conflict (project_id) do update"
                + " set version = project_public_graph_version.version + 1,"
                + " updated_at = excluded.updated_at"
                + " returning version";
        // queryForObject itself throws when no row comes back, so the check below only catches a
        // null version value.
        Long version = jdbc.queryForObject(sql, Long.class, projectId, toDb(now));
        if (version == null) {
            throw new IllegalStateException("Public graph version increment returned no row for " + projectId);
        }
        return version;
    }

    @Override
    public long read(String projectId) {
        List<Long> rows = jdbc.queryForList(
                "select version from project_public_graph_version where project_id = ?",
                Long.class, projectId);
        // A project with no row has never been incremented and reads as 0, below the first
        // increment's value of 1.
        return rows.isEmpty() || rows.get(0) == null ? 0L : rows.get(0);
    }
}
