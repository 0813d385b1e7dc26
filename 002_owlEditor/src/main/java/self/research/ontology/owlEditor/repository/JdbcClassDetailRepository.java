/*
 * Stores and reads per-class detail documents in the class_detail table, keyed by project id and
 * class IRI. Every write goes through row(), which fixes the parameter order shared by the upsert
 * and the insert-if-absent statements, and reads rebuild documents through map(). save overwrites
 * an existing row, while saveIfAbsent and saveAllIfAbsent leave existing rows untouched and report
 * how many rows were newly inserted.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.document.ClassDetailDocument;

/** PostgreSQL implementation of {@link ClassDetailRepository} for {@link ClassDetailDocument}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcClassDetailRepository implements ClassDetailRepository {

  /**
   * saveAllIfAbsent sends documents in chunks of at most this many rows; for example, 2500
   * documents go out as batches of 1000, 1000 and 500.
   */
  private static final int BATCH_SIZE = 1000;

  /**
   * The conflict key is (project_id, class_iri), and the column order must match the array built
   * by row().
   */
  private static final SqlUpsert UPSERT =
      SqlUpsert.into("class_detail")
          .key("project_id", "class_iri")
          .columns(
              "project_id",
              "class_iri",
              "details",
              "partial",
              "built_at")
          .build();

  /**
   * On a key clash nothing is written and the update count is 0, which is how saveIfAbsent and
   * saveAllIfAbsent tell new rows from existing ones.
   */
  private static final String INSERT_IF_ABSENT =
      "insert into class_detail "
          + "(project_id, class_iri, details, partial, built_at) "
          + "values (?, ?, ?, ?, ?) "
          + "on conflict (project_id, class_iri) do nothing";

  private static final RowMapper<ClassDetailDocument> MAPPER = JdbcClassDetailRepository::map;

  private final JdbcTemplate jdbc;

  public JdbcClassDetailRepository(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  @Override
  public Optional<ClassDetailDocument> findByProjectIdAndClassIri(
      String projectId, String classIri) {
    return EditorSql.first(EditorSql.query(jdbc,
        "select * from class_detail where project_id = ? and class_iri = ?", MAPPER,
        projectId, classIri));
  }

  @Override
  public void save(ClassDetailDocument document) {
    EditorSql.update(jdbc, UPSERT.sql(), row(document));
  }

  @Override
  public boolean saveIfAbsent(ClassDetailDocument document) {
    // Returns true only when a new row was inserted, and false when the key already existed.
    return EditorSql.update(jdbc, INSERT_IF_ABSENT, row(document)) > 0;
  }

  @Override
  public int saveAllIfAbsent(List<ClassDetailDocument> documents) {
    // The counter is an AtomicInteger because the chunk lambda cannot reassign a local int.
    AtomicInteger inserted = new AtomicInteger();
    SqlLists.inChunks(documents, BATCH_SIZE, chunk -> {
      List<Object[]> rows = new ArrayList<>(chunk.size());
      for (ClassDetailDocument document : chunk) {
        rows.add(row(document));
      }
      // Adds the count that EditorSql.batch reports for this chunk to the running total.
      inserted.addAndGet(EditorSql.batch(jdbc, INSERT_IF_ABSENT, rows));
    });
    return inserted.get();
  }

  @Override
  public void deleteByProjectIdAndClassIriIn(String projectId, List<String> classIris) {
    // A null or empty list returns at once and no statement is run.
    if (classIris == null || classIris.isEmpty()) {
      return;
    }
    EditorSql.update(jdbc,
        "delete from class_detail where project_id = ? and class_iri = any(?)",
        projectId, classIris);
  }

  @Override
  public void deleteByProjectId(String projectId) {
    jdbc.update("delete from class_detail where project_id = ?", projectId);
  }

  private static Object[] row(ClassDetailDocument document) {
    return new Object[] {
        document.getProjectId(),
        document.getClassIri(),
        EditorSql.json(document.getDetails()),
        document.isPartial(),
        document.getBuiltAt()
    };
  }

  /**
   * JDBC getLong and getBoolean return 0 and false for SQL null, so a row with a null built_at or
   * partial reads back as 0 or false.
   */
  private static ClassDetailDocument map(ResultSet resultSet, int rowNum) throws SQLException {
    return new ClassDetailDocument(
        resultSet.getString("project_id"),
        resultSet.getString("class_iri"),
        EditorSql.readMap(resultSet, "details"),
        resultSet.getBoolean("partial"),
        resultSet.getLong("built_at"));
  }
}
