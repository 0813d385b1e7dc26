/*
 * Saves and loads the changes attached to a pull request, flattening each embedded DraftChange
 * into change_* columns of draft_pr_change. saveAll assigns missing ids and writes every row in
 * one transaction, reusing the batch size of JdbcDraftChangeRepository. Reads return rows in seq
 * order, and map() rebuilds the embedded change only when has_change is set.
 */
package self.research.ontology.owlEditor.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionOperations;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlLists;
import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.DraftPrChange;

/** PostgreSQL implementation of {@link DraftPrChangeRepository}. */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcDraftPrChangeRepository implements DraftPrChangeRepository {

  /**
   * The upsert is keyed on id, and has_change records whether the row carried a change, so that
   * map can tell an absent change from one whose fields are all null.
   */
  private static final String INSERT =
      "insert into draft_pr_change (id, pr_id, project_id, snapshot_key, change_id, change_user_id, "
          + "change_username, change_type, change_data, change_at, change_session_id, change_applied, "
          + "has_change) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
          + "on conflict (id) do update set pr_id = excluded.pr_id, project_id = excluded.project_id, "
          + "snapshot_key = excluded.snapshot_key, change_id = excluded.change_id, "
          + "change_user_id = excluded.change_user_id, change_username = excluded.change_username, "
          + "change_type = excluded.change_type, change_data = excluded.change_data, "
          + "change_at = excluded.change_at, change_session_id = excluded.change_session_id, "
          + "change_applied = excluded.change_applied, has_change = excluded.has_change";

  /**
   * The mapper is shared by both finders and reads back the has_change flag set when the row was
   * saved.
   */
  private static final RowMapper<DraftPrChange> MAPPER = JdbcDraftPrChangeRepository::map;

  private final JdbcTemplate jdbc;

  private final TransactionOperations transactions;

  public JdbcDraftPrChangeRepository(JdbcTemplate jdbc, TransactionOperations transactions) {
    this.jdbc = jdbc;
    this.transactions = transactions;
  }

  @Override
  public List<DraftPrChange> saveAll(List<DraftPrChange> rows) {
    if (rows.isEmpty()) {
      return new ArrayList<>();
    }
    List<Object[]> args = new ArrayList<>(rows.size());
    for (DraftPrChange row : rows) {
      if (row.getId() == null || row.getId().isBlank()) {
        row.setId(Ids.newObjectId());
      }
      DraftChange change = row.getChange();
      // With a null change, every change column is bound as null, change_applied as false and
      // has_change as false.
      args.add(new Object[] {
          row.getId(),
          row.getPrId(),
          row.getProjectId(),
          row.getSnapshotKey(),
          change == null ? null : change.getId(),
          change == null ? null : change.getUserId(),
          change == null ? null : change.getUsername(),
          change == null ? null : change.getOperationType(),
          EditorSql.json(change == null ? null : change.getOperationData()),
          change == null ? null : Instants.toDb(change.getTimestamp()),
          change == null ? null : change.getSessionId(),
          change != null && change.isApplied(),
          change != null
      });
    }
    // The whole set lands in one transaction.
    transactions.executeWithoutResult(status -> SqlLists.inChunks(args,
        JdbcDraftChangeRepository.BATCH_SIZE,
        chunk -> EditorSql.batch(jdbc, INSERT, chunk)));
    // Returns a new list of the same objects, each with its id filled in.
    return new ArrayList<>(rows);
  }

  @Override
  public List<DraftPrChange> findByPrId(String prId) {
    // seq is never written by saveAll, so the order depends on the value the database assigns to
    // that column.
    return jdbc.query("select * from draft_pr_change where pr_id = ? order by seq",
        MAPPER, prId);
  }

  @Override
  public List<DraftPrChange> findByPrIdAndSnapshotKey(String prId, String snapshotKey) {
    // "is not distinct from" lets a null snapshotKey match rows whose snapshot_key is null, which
    // plain = would never match.
    return jdbc.query("select * from draft_pr_change where pr_id = ?"
        + " and snapshot_key is not distinct from ? order by seq", MAPPER, prId, snapshotKey);
  }

  @Override
  public void deleteByPrIdAndSnapshotKey(String prId, String snapshotKey) {
    jdbc.update("delete from draft_pr_change where pr_id = ?"
        + " and snapshot_key is not distinct from ?", prId, snapshotKey);
  }

  @Override
  public void deleteByPrId(String prId) {
    jdbc.update("delete from draft_pr_change where pr_id = ?", prId);
  }

  /**
   * The rebuilt change takes the row's project_id, because no separate change project column is
   * stored.
   */
  private static DraftPrChange map(ResultSet resultSet, int rowNum) throws SQLException {
    DraftChange change = null;
    if (resultSet.getBoolean("has_change")) {
      change = DraftChangeRows.read(resultSet, "change_id", "change_user_id", "change_username",
          "change_type", "change_data", "change_at", "change_session_id", "change_applied");
      change.setProjectId(resultSet.getString("project_id"));
    }
    DraftPrChange row = new DraftPrChange(
        resultSet.getString("project_id"),
        resultSet.getString("pr_id"),
        resultSet.getString("snapshot_key"),
        change);
    // The id is set after construction because the constructor does not take it.
    row.setId(resultSet.getString("id"));
    return row;
  }
}
