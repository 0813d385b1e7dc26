/*
 * Records once-only migrations in the app_migration table over JDBC when ontocode.db.impl is jdbc
 * or unset. isDone checks whether a row exists, and markDone upserts one.
 */
package self.research.ontology.owlEditor.repository;

import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcAppMigrationRepository implements AppMigrationRepository {

    private final JdbcTemplate jdbc;

    public JdbcAppMigrationRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public boolean isDone(String id) {
        // Boolean.TRUE.equals turns a null query result into false instead of failing on unboxing.
        return Boolean.TRUE.equals(jdbc.queryForObject("select exists (select 1 from app_migration where id = ?)", Boolean.class, id));
    }

    @Override
    public void markDone(String id, Map<String, Object> details) {
        // Running the same migration again refreshes completed_at and details instead of failing
        // on the primary key.
        EditorSql.update(jdbc,
                "insert into app_migration (id, completed_at, details) values (?, now(), ?) "
                        + "on conflict (id) do update set completed_at = now(), details = excluded.details",
                id, EditorSql.json(details));
    }
}
