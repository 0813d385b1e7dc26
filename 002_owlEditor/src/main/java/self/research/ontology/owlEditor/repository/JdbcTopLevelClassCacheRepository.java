/*
 * Caches a computed list of tree nodes per project in top_level_class_cache, with one row per
 * project_id. findById and count skip rows whose expires_at has passed, judged by the database
 * clock through now(). Expired rows stay in the table until deleteById or deleteAll removes them
 * or save overwrites them. Nodes are stored as JSON and read back through NODES, and expires_at is
 * converted between Date and Instant in both directions.
 */
package self.research.ontology.owlEditor.repository;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.TopLevelClassCacheDoc;
import self.research.ontology.owlEditor.dto.OntologyDto;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcTopLevelClassCacheRepository implements TopLevelClassCacheRepository {

    private static final TypeReference<List<OntologyDto.TreeNode>> NODES = new TypeReference<>() {};

    private final JdbcTemplate jdbc;

    public JdbcTopLevelClassCacheRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Keyed by project_id, so saving again for the same project replaces its entry. save passes
     * its values in this column order.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("top_level_class_cache")
            .key("project_id")
            .columns("project_id", "nodes", "computed_with_limit", "computed_at", "expires_at")
            .build();

    private static final RowMapper<TopLevelClassCacheDoc> MAPPER = (ResultSet rs, int row) -> {
        TopLevelClassCacheDoc d = new TopLevelClassCacheDoc();
        d.setProjectId(rs.getString("project_id"));
        d.setNodes(EditorSql.readJson(rs, "nodes", NODES));
        // getInt and getLong return 0 when the column is SQL NULL.
        d.setComputedWithLimit(rs.getInt("computed_with_limit"));
        d.setComputedAt(rs.getLong("computed_at"));
        // A null expires_at stays null. The filters in findById and count treat such an entry as
        // never expiring.
        d.setExpiresAt(Instants.read(rs, "expires_at") == null
                ? null : Date.from(Instants.read(rs, "expires_at")));
        return d;
    };

    @Override
    public Optional<TopLevelClassCacheDoc> findById(String projectId) {
        // An entry with a null expires_at always matches. Otherwise it matches only while
        // expires_at is later than the database's current time.
        return EditorSql.first(EditorSql.query(jdbc,
                "select * from top_level_class_cache where project_id = ? and (expires_at is null or expires_at > now())",
                MAPPER, projectId));
    }

    @Override
    public void save(TopLevelClassCacheDoc doc) {
        EditorSql.update(jdbc, UPSERT.sql(),
                doc.getProjectId(), EditorSql.json(doc.getNodes()),
                doc.getComputedWithLimit(), doc.getComputedAt(),
                doc.getExpiresAt() == null ? null : Instants.toDb(doc.getExpiresAt().toInstant()));
    }

    @Override
    public void deleteById(String projectId) {
        jdbc.update("delete from top_level_class_cache where project_id = ?", projectId);
    }

    @Override
    public long count() {
        // Counts only unexpired entries, using the same filter as findById, not every row. A null
        // result from queryForObject becomes 0.
        Long n = jdbc.queryForObject(
                "select count(*) from top_level_class_cache where expires_at is null or expires_at > now()",
                Long.class);
        return n == null ? 0 : n;
    }

    @Override
    public void deleteAll() {
        jdbc.update("delete from top_level_class_cache");
    }
}
