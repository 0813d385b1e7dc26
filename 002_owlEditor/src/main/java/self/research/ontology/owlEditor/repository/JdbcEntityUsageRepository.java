/*
 * Keeps the usage list of each entity in a project in entity_usage, one row per project_id and
 * entity_iri, and is active when ontocode.db.impl is jdbc or unset. Lookups map rows back through
 * MAPPER, which decodes the usages JSON into a list of string maps using the USAGES type token.
 * saveAll upserts documents in batches of BATCH_SIZE. The deletes remove chosen entities or a
 * whole project.
 */
package self.research.ontology.owlEditor.repository;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.EntityUsageDocument;

@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcEntityUsageRepository implements EntityUsageRepository {

    /** Rows per batched upsert statement. */
    private static final int BATCH_SIZE = 1000;

    /**
     * The anonymous subclass captures the full generic type, so the usages JSON decodes into a
     * list of string-to-string maps rather than untyped objects.
     */
    private static final TypeReference<List<Map<String, String>>> USAGES =
            new TypeReference<>() { };

    /**
     * Because of the composite key, saving a document for an existing project and entity IRI
     * replaces that row instead of adding a second one.
     */
    private static final SqlUpsert UPSERT = SqlUpsert.into("entity_usage")
            .key("project_id", "entity_iri")
            .columns("project_id", "entity_iri", "revision", "built_at", "usages")
            .build();

    private static final RowMapper<EntityUsageDocument> MAPPER = (rs, rowNum) ->
            new EntityUsageDocument(rs.getString("project_id"), rs.getString("entity_iri"),
                    rs.getLong("revision"), rs.getLong("built_at"),
                    EditorSql.readJson(rs, "usages", USAGES));

    private final JdbcTemplate jdbc;

    public JdbcEntityUsageRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public Optional<EntityUsageDocument> findByProjectIdAndEntityIri(String projectId, String entityIri) {
        return EditorSql.first(EditorSql.query(jdbc,
                "select * from entity_usage where project_id = ? and entity_iri = ?", MAPPER,
                projectId, entityIri));
    }

    @Override
    public void saveAll(List<EntityUsageDocument> documents) {
        // Upsert keyed on (project_id, entity_iri), so a rebuild overwrites the
        // existing row for a key. Rows are sent in chunks of BATCH_SIZE.
        SqlLists.inChunks(documents, BATCH_SIZE, chunk -> {
            List<Object[]> rows = new ArrayList<>(chunk.size());
            for (EntityUsageDocument doc : chunk) {
                // The array order must match the UPSERT columns: project_id, entity_iri, revision,
                // built_at, usages.
                rows.add(new Object[] {doc.getProjectId(), doc.getEntityIri(), doc.getRevision(), doc.getBuiltAt(),
                        EditorSql.json(doc.getUsages())});
            }
            // Each chunk is sent as one batch; with chunks of BATCH_SIZE, 2500 documents would go
            // as batches of 1000, 1000 and 500.
            EditorSql.batch(jdbc, UPSERT.sql(), rows);
        });
    }

    @Override
    public void deleteByProjectIdAndEntityIriIn(String projectId, List<String> entityIris) {
        // A null or empty list returns early, so no delete runs and no empty array is bound.
        if (entityIris == null || entityIris.isEmpty()) {
            return;
        }
        // Postgres array-param form: entity_iri = any(?).
        EditorSql.update(jdbc,
                "delete from entity_usage where project_id = ? and entity_iri = any(?)",
                projectId, entityIris);
    }

    @Override
    public void deleteByProjectId(String projectId) {
        jdbc.update("delete from entity_usage where project_id = ?", projectId);
    }
}
