/*
 * Reads and writes one sync-mode preference per user and project in user_project_preference, and
 * is registered when ontocode.db.impl is jdbc or unset. Lookup maps the matching row into a
 * UserProjectPreferences record. Saving is a PostgreSQL upsert on the (user_email, project_id)
 * pair that changes only sync_mode and updated_at.
 */
package self.research.ontology.owlEditor.repository;

import java.time.Instant;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.owlEditor.document.UserProjectPreferences;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcUserProjectPreferencesRepository implements UserProjectPreferencesRepository {

    private final JdbcTemplate jdbc;

    public JdbcUserProjectPreferencesRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<UserProjectPreferences> findByUserEmailAndProjectId(String userEmail, String projectId) {
        // Matches user_email and project_id exactly. The row list is turned into an Optional by
        // EditorSql.first.
        return EditorSql.first(jdbc.query(
                "select * from user_project_preference where user_email = ? and project_id = ?",
                (rs, n) -> new UserProjectPreferences(
                        rs.getString("id"),
                        rs.getString("user_email"),
                        rs.getString("project_id"),
                        rs.getString("sync_mode"),
                        Instants.read(rs, "updated_at")),
                userEmail, projectId));
    }

    @Override
    public void saveSyncMode(String userEmail, String projectId, String syncMode, Instant now) {
        // Every call generates a new id, but on conflict only sync_mode and updated_at are
        // updated, so an existing row keeps its first id. PostgreSQL accepts on conflict
        // (user_email, project_id) only when a unique index or constraint covers that pair.
        jdbc.update(
                "insert into user_project_preference (id, user_email, project_id, sync_mode, updated_at) "
                        + "values (?, ?, ?, ?, ?) "
                        + "on conflict (user_email, project_id) do update set sync_mode = excluded.sync_mode, "
                        + "updated_at = excluded.updated_at",
                Ids.newObjectId(), userEmail, projectId, syncMode, Instants.toDb(now));
    }
}
