/*
 * Keeps saved SPARQL query texts in sparql_query, one row per query tied to a project. save
 * assigns a generated id to new entities and writes all six columns through the id-keyed upsert.
 * Reads go through map, which turns stored timestamps back with readDate, the counterpart of the
 * toDb conversion used on write.
 */
package self.research.ontology.owlEditor.repository;

import static self.research.ontology.owlEditor.repository.EditorSql.first;
import static self.research.ontology.owlEditor.repository.EditorSql.query;
import static self.research.ontology.owlEditor.repository.EditorSql.readDate;
import static self.research.ontology.owlEditor.repository.EditorSql.toDb;
import static self.research.ontology.owlEditor.repository.EditorSql.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.SparqlQueryEntity;

/** JDBC-backed {@link SparqlQueryRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcSparqlQueryRepository implements SparqlQueryRepository {

    /**
     * Column order matches the order of the values passed to update in save, since they bind by
     * position.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("sparql_query")
            .key("id")
            .columns("id", "project_id", "name", "query_text", "created_at", "updated_at")
            .build();

    private static final RowMapper<SparqlQueryEntity> MAPPER = JdbcSparqlQueryRepository::map;

    private final JdbcTemplate jdbc;

    public JdbcSparqlQueryRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public List<SparqlQueryEntity> findByProjectId(String projectId) {
        // Ordering by created_at and then id gives a repeatable listing even when queries share a
        // creation time.
        return query(jdbc, "select * from sparql_query where project_id = ? order by created_at, id", MAPPER, projectId);
    }

    @Override
    public Optional<SparqlQueryEntity> findById(String id) {
        return first(query(jdbc, "select * from sparql_query where id = ?", MAPPER, id));
    }

    @Override
    public SparqlQueryEntity save(SparqlQueryEntity entity) {
        // New entities, recognised by a null or blank id, get a generated id set on the same
        // object that is returned.
        if (entity.getId() == null || entity.getId().isBlank()) {
            entity.setId(Ids.newObjectId());
        }
        update(jdbc, UPSERT.sql(), entity.getId(), entity.getProjectId(), entity.getName(),
                entity.getQueryText(), toDb(entity.getCreatedAt()), toDb(entity.getUpdatedAt()));
        return entity;
    }

    @Override
    public void deleteById(String id) {
        update(jdbc, "delete from sparql_query where id = ?", id);
    }

    /**
     * Row mapper shared by both queries; the row index is unused because each row maps on its own.
     */
    private static SparqlQueryEntity map(ResultSet rs, int row) throws SQLException {
        SparqlQueryEntity entity = new SparqlQueryEntity();
        entity.setId(rs.getString("id"));
        entity.setProjectId(rs.getString("project_id"));
        entity.setName(rs.getString("name"));
        entity.setQueryText(rs.getString("query_text"));
        entity.setCreatedAt(readDate(rs, "created_at"));
        entity.setUpdatedAt(readDate(rs, "updated_at"));
        return entity;
    }
}
