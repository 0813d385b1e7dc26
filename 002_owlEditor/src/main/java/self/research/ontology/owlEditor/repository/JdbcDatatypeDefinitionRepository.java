/*
 * Persists datatype definitions in the datatype_definition table, keyed by a string id. A single
 * upsert statement serves both inserts and updates, and save assigns an id first when the entity
 * has none. The finders select by project, IRI, owner and draft flag, and each fixes its order
 * with id as the tie-breaker, so results are deterministic. Every read goes through map().
 */
package self.research.ontology.owlEditor.repository;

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
import self.research.ontology.owlEditor.model.DatatypeDefinitionEntity;

/** PostgreSQL implementation of {@link DatatypeDefinitionRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcDatatypeDefinitionRepository implements DatatypeDefinitionRepository {

  /**
   * The upsert is keyed on id alone, and its column order must match the argument order passed in
   * save.
   */
  private static final SqlUpsert UPSERT =
      SqlUpsert.into("datatype_definition")
          .key("id")
          .columns(
              "id",
              "project_id",
              "datatype_iri",
              "expression",
              "definition_type",
              "created_at",
              "updated_at",
              "draft",
              "owner_user_id",
              "replaces_id",
              "deleted")
          .build();

  private static final RowMapper<DatatypeDefinitionEntity> MAPPER =
      JdbcDatatypeDefinitionRepository::map;

  private final JdbcTemplate jdbc;

  public JdbcDatatypeDefinitionRepository(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /**
   * Uses draft <> ?, so passing true returns the non-draft rows. Rows are newest first, rows with
   * a null created_at come last, and id breaks ties between equal timestamps.
   */
  @Override
  public List<DatatypeDefinitionEntity>
      findByProjectIdAndDatatypeIriAndDraftNotOrderByCreatedAtDesc(
          String projectId, String datatypeIri, boolean draft) {
    return EditorSql.query(jdbc,
        "select * from datatype_definition "
            + "where project_id = ? and datatype_iri = ? and draft <> ? "
            + "order by created_at desc nulls last, id desc",
        MAPPER, projectId, datatypeIri, draft);
  }

  @Override
  public List<DatatypeDefinitionEntity> findByProjectIdAndDatatypeIriAndOwnerUserIdAndDraftTrue(
      String projectId, String datatypeIri, String ownerUserId) {
    // Returns only draft rows owned by the given user, oldest first.
    return EditorSql.query(jdbc,
        "select * from datatype_definition "
            + "where project_id = ? and datatype_iri = ? and owner_user_id = ? and draft "
            + "order by created_at, id",
        MAPPER, projectId, datatypeIri, ownerUserId);
  }

  @Override
  public List<DatatypeDefinitionEntity> findByProjectIdAndOwnerUserIdAndDraftTrue(
      String projectId, String ownerUserId) {
    return EditorSql.query(jdbc,
        "select * from datatype_definition "
            + "where project_id = ? and owner_user_id = ? and draft "
            + "order by created_at, id",
        MAPPER, projectId, ownerUserId);
  }

  @Override
  public Optional<DatatypeDefinitionEntity> findByIdAndProjectId(
      String id, String projectId) {
    return EditorSql.first(EditorSql.query(jdbc,
        "select * from datatype_definition where id = ? and project_id = ?", MAPPER,
        id, projectId));
  }

  @Override
  public Optional<DatatypeDefinitionEntity> findById(String id) {
    return EditorSql.first(EditorSql.query(jdbc,
        "select * from datatype_definition where id = ?", MAPPER, id));
  }

  /**
   * A null or blank id is replaced with a new object id before the write, so the caller's entity
   * is mutated and the same instance is returned with its id filled in.
   */
  @Override
  public DatatypeDefinitionEntity save(DatatypeDefinitionEntity entity) {
    if (entity.getId() == null || entity.getId().isBlank()) {
      entity.setId(Ids.newObjectId());
    }
    // Arguments follow the UPSERT column list one for one, so any column change must update both
    // places.
    EditorSql.update(jdbc,
        UPSERT.sql(),
        entity.getId(),
        entity.getProjectId(),
        entity.getDatatypeIri(),
        entity.getExpression(),
        entity.getDefinitionType(),
        EditorSql.toDb(entity.getCreatedAt()),
        EditorSql.toDb(entity.getUpdatedAt()),
        entity.isDraft(),
        entity.getOwnerUserId(),
        entity.getReplacesId(),
        entity.isDeleted());
    return entity;
  }

  /**
   * A null entity or an entity with a null id is ignored rather than raising an error.
   */
  @Override
  public void delete(DatatypeDefinitionEntity entity) {
    if (entity != null && entity.getId() != null) {
      deleteById(entity.getId());
    }
  }

  @Override
  public void deleteById(String id) {
    EditorSql.update(jdbc, "delete from datatype_definition where id = ?", id);
  }

  /**
   * Deletes one statement per entity, with no batching and no transaction opened here.
   */
  @Override
  public void deleteAll(Iterable<? extends DatatypeDefinitionEntity> entities) {
    for (DatatypeDefinitionEntity entity : entities) {
      delete(entity);
    }
  }

  /**
   * JDBC getBoolean returns false for SQL null, so a null draft or deleted column maps to false.
   */
  private static DatatypeDefinitionEntity map(ResultSet rs, int row) throws SQLException {
    DatatypeDefinitionEntity entity = new DatatypeDefinitionEntity();
    entity.setId(rs.getString("id"));
    entity.setProjectId(rs.getString("project_id"));
    entity.setDatatypeIri(rs.getString("datatype_iri"));
    entity.setExpression(rs.getString("expression"));
    entity.setDefinitionType(rs.getString("definition_type"));
    entity.setCreatedAt(EditorSql.readDate(rs, "created_at"));
    entity.setUpdatedAt(EditorSql.readDate(rs, "updated_at"));
    entity.setDraft(rs.getBoolean("draft"));
    entity.setOwnerUserId(rs.getString("owner_user_id"));
    entity.setReplacesId(rs.getString("replaces_id"));
    entity.setDeleted(rs.getBoolean("deleted"));
    return entity;
  }
}
