/*
 * Stores pending editor changes in draft_change and moves a session's unapplied changes to and
 * from draft_change_parked. Writes assign missing ids first and bind columns through args(), and
 * saveAll runs all its batches inside one transaction. Reads list changes by project, user or time
 * window in a fixed order, and move() performs parking and restoring as one statement. COLUMNS is
 * shared by the selects and by move, so both tables must have these columns.
 */
package self.research.ontology.owlEditor.repository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionOperations;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.DraftChange;

/** PostgreSQL implementation of {@link DraftChangeRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcDraftChangeRepository implements DraftChangeRepository {

  /**
   * This constant is package-visible because JdbcDraftPrChangeRepository reuses it for its own
   * batches.
   */
  static final int BATCH_SIZE = 1000;

  /**
   * The column order here is used in the select lists and in both the returning and insert clauses
   * of move, so the two tables must line up with it.
   */
  private static final String COLUMNS =
      "id, project_id, user_id, username, operation_type, operation_data, changed_at, session_id, applied";

  private static final SqlUpsert UPSERT =
      SqlUpsert.into("draft_change")
          .key("id")
          .columns(
              "id",
              "project_id",
              "user_id",
              "username",
              "operation_type",
              "operation_data",
              "changed_at",
              "session_id",
              "applied")
          .build();

  private static final RowMapper<DraftChange> MAPPER = (rs, rowNum) -> DraftChangeRows.read(rs);

  private final JdbcTemplate jdbc;

  /**
   * saveAll uses this to wrap all its chunks in a single transaction.
   */
  private final TransactionOperations transactions;

  public JdbcDraftChangeRepository(JdbcTemplate jdbc, TransactionOperations transactions) {
    this.jdbc = jdbc;
    this.transactions = transactions;
  }

  @Override
  public DraftChange save(DraftChange change) {
    assignId(change);
    EditorSql.update(jdbc, UPSERT.sql(), args(change));
    return change;
  }

  @Override
  public List<DraftChange> saveAll(List<DraftChange> changes) {
    // An empty input returns a new empty list without opening a transaction.
    if (changes.isEmpty()) {
      return new ArrayList<>();
    }
    // Ids are set on the caller's objects before any write, so they stay set even if the
    // transaction later fails.
    List<Object[]> rows = new ArrayList<>(changes.size());
    for (DraftChange change : changes) {
      assignId(change);
      rows.add(args(change));
    }
    // All chunks run in one transaction, so the set lands as a whole.
    transactions.executeWithoutResult(status -> SqlLists.inChunks(
        rows, BATCH_SIZE, chunk -> EditorSql.batch(jdbc, UPSERT.sql(), chunk)));
    // Returns a new list holding the same objects, each with its id now filled in.
    return new ArrayList<>(changes);
  }

  @Override
  public Optional<DraftChange> findById(String id) {
    return EditorSql.first(jdbc.query(
        "select " + COLUMNS + " from draft_change where id = ?", MAPPER, id));
  }

  @Override
  public void deleteById(String id) {
    jdbc.update("delete from draft_change where id = ?", id);
  }

  @Override
  public List<DraftChange> findByProjectIdAndAppliedFalseOrderByTimestampAsc(String projectId) {
    // Rows are oldest first, rows with a null changed_at sort first, and id breaks ties so replay
    // order is stable.
    return jdbc.query("select " + COLUMNS + " from draft_change where project_id = ?"
        + " and applied = false order by changed_at asc nulls first, id asc", MAPPER, projectId);
  }

  @Override
  public List<DraftChange> findByProjectIdOrderByTimestampDesc(String projectId) {
    return jdbc.query("select " + COLUMNS + " from draft_change where project_id = ?"
        + " order by changed_at desc nulls last, id desc", MAPPER, projectId);
  }

  @Override
  public List<DraftChange> findByProjectIdAndUserIdAndAppliedFalseOrderByTimestampAsc(
      String projectId, String userId) {
    return jdbc.query("select " + COLUMNS + " from draft_change where project_id = ?"
        + " and user_id = ? and applied = false"
        + " order by changed_at asc nulls first, id asc", MAPPER, projectId, userId);
  }

  @Override
  public List<DraftChange> findByProjectIdAndTimestampBetweenOrderByTimestampAsc(
      String projectId, LocalDateTime startExclusive, LocalDateTime endExclusive) {
    // Both bounds are exclusive.
    return jdbc.query("select " + COLUMNS + " from draft_change where project_id = ?"
        + " and changed_at > ? and changed_at < ?"
        + " order by changed_at asc, id asc", MAPPER, projectId,
        Instants.toDb(startExclusive), Instants.toDb(endExclusive));
  }

  @Override
  public void deleteByProjectId(String projectId) {
    jdbc.update("delete from draft_change where project_id = ?", projectId);
  }

  @Override
  public void deleteByProjectIdAndAppliedTrue(String projectId) {
    jdbc.update("delete from draft_change where project_id = ? and applied = true", projectId);
  }

  @Override
  public long countByProjectIdAndAppliedFalse(String projectId) {
    Long count = jdbc.queryForObject("select count(*) from draft_change"
        + " where project_id = ? and applied = false", Long.class, projectId);
    // Guards against a null result; count(*) itself always returns a number.
    return count == null ? 0L : count;
  }

  @Override
  public long deleteByAppliedFalseAndTimestampBefore(LocalDateTime cutoff) {
    // Returns the number of rows deleted; unapplied rows with a null changed_at are not removed.
    return jdbc.update("delete from draft_change where applied = false and changed_at < ?",
        Instants.toDb(cutoff));
  }

  @Override
  public int parkPending(String projectId, String userId, String sessionId) {
    // Moves this session's unapplied rows into the parked table; restoreParked calls move with the
    // tables swapped.
    return move("draft_change", "draft_change_parked", projectId, userId, sessionId);
  }

  @Override
  public int restoreParked(String projectId, String userId, String sessionId) {
    return move("draft_change_parked", "draft_change", projectId, userId, sessionId);
  }

  @Override
  public int deletePending(String projectId, String userId, String sessionId) {
    return jdbc.update("delete from draft_change where project_id = ? and user_id = ?"
        + " and session_id = ? and applied = false",
        projectId,
        userId,
        sessionId);
  }

  /**
   * The delete and the insert run as one statement, so rows leave the source table only together
   * with their arrival in the target. An id that already exists in the target is overwritten
   * column by column, and it still counts. For example, 3 matching rows, one of them already
   * parked, return 3. The from and to table names are concatenated into the SQL, and only the
   * fixed names from parkPending and restoreParked are passed.
   */
  private int move(String from, String to, String projectId, String userId, String sessionId) {
    Integer moved = jdbc.queryForObject(
        "with moved as (delete from " + from + " where project_id = ? and user_id = ?"
            + " and session_id = ? and applied = false"
            + " returning " + COLUMNS + "), inserted as (insert into " + to + " (" + COLUMNS + ")"
            + " select " + COLUMNS + " from moved"
            + " on conflict (id) do update set project_id = excluded.project_id,"
            + " user_id = excluded.user_id, username = excluded.username,"
            + " operation_type = excluded.operation_type,"
            + " operation_data = excluded.operation_data,"
            + " changed_at = excluded.changed_at, session_id = excluded.session_id,"
            + " applied = excluded.applied returning 1)"
            + " select count(*)::int from inserted",
        Integer.class,
        projectId,
        userId,
        sessionId);
    return moved == null ? 0 : moved;
  }

  private static void assignId(DraftChange change) {
    if (change.getId() == null || change.getId().isBlank()) {
      change.setId(Ids.newObjectId());
    }
  }

  /**
   * The element order matches the UPSERT columns, and the change timestamp is stored in
   * changed_at.
   */
  private static Object[] args(DraftChange change) {
    return new Object[] {
        change.getId(),
        change.getProjectId(),
        change.getUserId(),
        change.getUsername(),
        change.getOperationType(),
        EditorSql.json(change.getOperationData()),
        Instants.toDb(change.getTimestamp()),
        change.getSessionId(),
        change.isApplied()
    };
  }
}
