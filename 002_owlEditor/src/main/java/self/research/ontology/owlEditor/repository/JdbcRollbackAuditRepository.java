/*
 * Stores rollback audit entries in rollback_audit, using one fixed column list for the upsert, the
 * selects and the row mapper. save fills in a generated id when absent, then upserts by id with
 * values built in column order. Every list query shares one newest-first ordering, and the
 * single-result lookups add limit 1 on top of it. Draft records are stored as JSON and decoded
 * only when the row's format is json. The paged project query turns a Spring Pageable into a
 * limit/offset suffix.
 */
package self.research.ontology.owlEditor.repository;

import static self.research.ontology.common.db.sql.Instants.toDb;
import static self.research.ontology.owlEditor.repository.EditorSql.first;
import static self.research.ontology.owlEditor.repository.EditorSql.json;
import static self.research.ontology.owlEditor.repository.EditorSql.query;
import static self.research.ontology.owlEditor.repository.EditorSql.readJson;
import static self.research.ontology.owlEditor.repository.EditorSql.readList;
import static self.research.ontology.owlEditor.repository.EditorSql.update;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import self.research.ontology.common.db.sql.Ids;
import self.research.ontology.common.db.sql.Instants;
import self.research.ontology.common.db.sql.SqlUpsert;
import self.research.ontology.owlEditor.model.DraftChange;
import self.research.ontology.owlEditor.model.RollbackAudit;

/**
 * JDBC-backed {@link RollbackAuditRepository} with explicit SQL. In particular
 * {@link #findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc}
 * maps the {@code Pageable} to {@code LIMIT/OFFSET}.
 */
@Repository
@ConditionalOnProperty(name = "ontocode.db.impl", havingValue = "jdbc", matchIfMissing = true)
public class JdbcRollbackAuditRepository implements RollbackAuditRepository {

    /**
     * The order of these names is the order of the values in args; values bind by position in the
     * upsert, so adding or moving a column means changing both.
     */
    private static final String[] COLUMN_LIST = {
            "id", "project_id", "history_change_id", "sub_change_id", "entity_iri", "entity_label",
            "predicate", "action", "reverted_by_user_id", "reverted_by_username", "reverted_at",
            "cascaded", "cascaded_sub_change_ids", "change_set_id", "direction", "change_ids",
            "skipped_count", "draft_records", "format",
    };
    /**
     * Joined once into the explicit select list, so every select names exactly the columns that
     * read consumes.
     */
    private static final String COLUMNS = String.join(", ", COLUMN_LIST);

    private static final SqlUpsert UPSERT = SqlUpsert.into("rollback_audit")
            .key("id").columns(COLUMN_LIST).build();
    /**
     * Rows with no reverted_at sort after dated ones, and id desc breaks ties between equal
     * timestamps, so pages stay consistent across calls.
     */
    private static final String NEWEST_FIRST = " order by reverted_at desc nulls last, id desc";
    /**
     * Generic type token that lets readJson rebuild a List of DraftChange rather than an untyped
     * list.
     */
    private static final TypeReference<List<DraftChange>> DRAFT_RECORDS = new TypeReference<>() {};
    private static final RowMapper<RollbackAudit> MAPPER = (rs, rowNum) -> read(rs);

    private final JdbcTemplate jdbc;

    public JdbcRollbackAuditRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public RollbackAudit save(RollbackAudit audit) {
        // A null or blank id is replaced on the passed object before the upsert, so the caller
        // sees the id the row was stored under.
        if (audit.getId() == null || audit.getId().isBlank()) {
            audit.setId(Ids.newObjectId());
        }
        update(jdbc, UPSERT.sql(), args(audit));
        return audit;
    }

    @Override
    public Optional<RollbackAudit> findById(String id) {
        return first(jdbc.query(select("id = ?"), MAPPER, id));
    }

    @Override
    public void deleteById(String id) {
        jdbc.update("delete from rollback_audit where id = ?", id);
    }

    @Override
    public void deleteByProjectId(String projectId) {
        // Removes every audit row of the project in one statement.
        jdbc.update("delete from rollback_audit where project_id = ?", projectId);
    }

    @Override
    public List<RollbackAudit> findByHistoryChangeId(String historyChangeId) {
        return jdbc.query(select("history_change_id = ?") + NEWEST_FIRST, MAPPER, historyChangeId);
    }

    @Override
    public Optional<RollbackAudit> findFirstByChangeSetIdAndDirectionOrderByRevertedAtDesc(
            String changeSetId, String direction) {
        // NEWEST_FIRST plus limit 1 returns the most recent audit for the change set and
        // direction; an undated row is chosen only when no dated one exists.
        String sql = select("change_set_id = ? and direction = ?") + NEWEST_FIRST + " limit 1";
        return first(jdbc.query(sql, MAPPER, changeSetId, direction));
    }

    @Override
    public List<RollbackAudit> findByChangeSetIdAndDirectionOrderByRevertedAtDesc(
            String changeSetId, String direction) {
        return jdbc.query(select("change_set_id = ? and direction = ?") + NEWEST_FIRST, MAPPER,
                changeSetId, direction);
    }

    @Override
    public Optional<RollbackAudit> findByHistoryChangeIdAndSubChangeId(
            String historyChangeId, String subChangeId) {
        // Several audits may share a history change and sub change; limit 1 after NEWEST_FIRST
        // keeps only the newest.
        String sql = select("history_change_id = ? and sub_change_id = ?") + NEWEST_FIRST + " limit 1";
        return first(jdbc.query(sql, MAPPER, historyChangeId, subChangeId));
    }

    @Override
    public List<RollbackAudit> findByProjectIdAndDirectionAndRevertedByUserIdInOrderByRevertedAtDesc(
            String projectId, String direction, Collection<String> userIds, Pageable pageable) {
        // A null or unpaged Pageable means no limit at all. Otherwise the offset comes from the
        // Pageable: page 2 with size 20 gives " limit 20 offset 40".
        String page = pageable == null || pageable.isUnpaged() ? ""
                : " limit " + pageable.getPageSize() + " offset " + pageable.getOffset();
        // userIds is passed as the single argument for any(?), so the query matches audits
        // reverted by any user in the collection.
        return query(jdbc,
                select("project_id = ? and direction = ? and reverted_by_user_id = any(?)")
                        + NEWEST_FIRST + page, MAPPER,
                projectId, direction, userIds);
    }

    private static String select(String where) {
        return "select " + COLUMNS + " from rollback_audit where " + where;
    }

    /**
     * Values must stay in COLUMN_LIST order; timestamps go through toDb, and draft records are
     * serialized to JSON before binding.
     */
    private static Object[] args(RollbackAudit audit) {
        return new Object[] {
                audit.getId(), audit.getProjectId(), audit.getHistoryChangeId(),
                audit.getSubChangeId(), audit.getEntityIRI(), audit.getEntityLabel(),
                audit.getPredicate(), audit.getAction(), audit.getRevertedByUserId(),
                audit.getRevertedByUsername(), toDb(audit.getRevertedAt()), audit.isCascaded(),
                audit.getCascadedSubChangeIds(), audit.getChangeSetId(), audit.getDirection(),
                audit.getChangeIds(), audit.getSkippedCount(), json(audit.getDraftRecords()),
                audit.getFormat(),
        };
    }

    private static RollbackAudit read(ResultSet rs) throws SQLException {
        RollbackAudit audit = new RollbackAudit();
        audit.setId(rs.getString("id"));
        audit.setProjectId(rs.getString("project_id"));
        audit.setHistoryChangeId(rs.getString("history_change_id"));
        audit.setSubChangeId(rs.getString("sub_change_id"));
        audit.setEntityIRI(rs.getString("entity_iri"));
        audit.setEntityLabel(rs.getString("entity_label"));
        audit.setPredicate(rs.getString("predicate"));
        audit.setAction(rs.getString("action"));
        audit.setRevertedByUserId(rs.getString("reverted_by_user_id"));
        audit.setRevertedByUsername(rs.getString("reverted_by_username"));
        audit.setRevertedAt(Instants.readLocal(rs, "reverted_at"));
        // getBoolean and getInt return false and 0 for SQL null, so a missing cascaded or
        // skipped_count reads as not cascaded and zero skipped.
        audit.setCascaded(rs.getBoolean("cascaded"));
        audit.setCascadedSubChangeIds(readList(rs, "cascaded_sub_change_ids"));
        audit.setChangeSetId(rs.getString("change_set_id"));
        audit.setDirection(rs.getString("direction"));
        audit.setChangeIds(readList(rs, "change_ids"));
        audit.setSkippedCount(rs.getInt("skipped_count"));
        audit.setFormat(rs.getString("format"));
        // draft_records is parsed only when format is exactly the string json; any other format,
        // or null, leaves draft records null even if the column holds data.
        List<DraftChange> records = "json".equals(audit.getFormat())
                ? readJson(rs, "draft_records", DRAFT_RECORDS) : null;
        // The parsed list is copied into an ArrayList so the entity holds a mutable list, while
        // null stays null.
        audit.setDraftRecords(records == null ? null : new ArrayList<>(records));
        return audit;
    }
}
